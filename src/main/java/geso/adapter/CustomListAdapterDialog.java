/*
 * Turns a list of Catalog entries into list-view rows. Each row shows the catalog name, a
 * creation-date line and whether the file is already on the device. Download state comes from
 * comparing each catalog's code, with spaces written as %20, against the file-name list given to
 * the constructor. Inflated rows keep their three text views in a ViewHolder tag, so recycled rows
 * skip the view lookups.
 */
package geso.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import geso.best.pdabibica.R;
import geso.model.Catalog;

import java.util.ArrayList;
import java.util.List;

public class CustomListAdapterDialog extends BaseAdapter{
	
	private Context context;
	private ArrayList<Catalog> data;
	private LayoutInflater inflater;
	/**
	 * May be null or empty, and then every row reads "Chưa tải về"; otherwise it is searched in
	 * full for each row drawn.
	 */
	private List<String> arr_exist_file;
	public CustomListAdapterDialog(Context context, ArrayList<Catalog> data, List<String> arr_exist_file) {
		super();
		this.context = context;
		this.data = data;
		this.arr_exist_file = arr_exist_file;
		this.inflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Catalog, so callers must read data at that index to
		// get the entry.
		return position;
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {

		View row = convertView;
		ViewHolder holder = null;
		if (row == null) {
			row = inflater.inflate(R.layout.customlvdialog, null);
			holder = new ViewHolder();
			holder.name = (TextView) row.findViewById(R.id.name);
			holder.date_net = (TextView) row.findViewById(R.id.date_net);
			holder.date_sql = (TextView) row.findViewById(R.id.date_sql);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}
		Catalog catalog = data.get(pos);
		// A catalog that is not a PDF gets a warning suffix and the same highlight colour used for
		// downloaded files.
		if(!catalog.ispdf()){
			holder.name.setText(catalog.getTen_catalog() + " (File lỗi định dạng, không phải PDF)");
			holder.name.setTextColor(context.getResources().getColor(R.color.taive));
		}else{
			holder.name.setText(catalog.getTen_catalog());
		}
		
		holder.date_net.setText("Ngày tạo: " + catalog.getDateModife());
		// A recycled row may still carry the "downloaded" colour; start from the plain one.
		holder.date_sql.setTextColor(holder.date_net.getTextColors());
		
		if(arr_exist_file == null || arr_exist_file.size() <= 0){
			holder.date_sql.setText("Chưa tải về");
		}else{
			// Each mismatch writes the not-downloaded text, and the first match overwrites it and
			// returns at once. For example, code "B C" becomes "B%20C", matches the list ["A",
			// "B%20C"] at index 1, and the row shows "Đã tải về".
			for(int i = 0 ; i < arr_exist_file.size(); i++){
				// File names on disk have spaces encoded as %20
				if (catalog.getMa_catalog().replace(" ", "%20").equals(arr_exist_file.get(i))) {
					holder.date_sql.setText("Đã tải về");
					holder.date_sql.setTextColor(context.getResources().getColor(R.color.taive));
					return row;
				} else {
					holder.date_sql.setText("Chưa tải về");
				}
			}
		} 

		return row;

	}
	public class ViewHolder {
		TextView name;
		TextView date_sql;
		TextView date_net;
	}
}
