package geso.model;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Autocomplete adapter whose filter matches typed words anywhere in an item, not only at the start.
 * The typed text is split on spaces and an item is kept when it contains every word, ignoring case
 * and Vietnamese marks: "keo dua" finds "Kẹo Dừa -- 12000 -- 5 -- SP01". Text that is blank after
 * trimming (the single space the screens type to open the list) keeps every item.
 */
public class FilterWithSpaceAdapter<T> extends ArrayAdapter<T>
{
	private final List<T> tatCa;
	private List<T> ketQua;
	private Filter boLoc = null;

	public FilterWithSpaceAdapter(Context context, int textViewResourceId, T[] objects)
	{
		super(context, textViewResourceId, objects);
		this.tatCa = new ArrayList<T>(Arrays.asList(objects));
		this.ketQua = new ArrayList<T>(this.tatCa);
	}

	@Override
	public int getCount()
	{
		return ketQua.size();
	}

	@Override
	public T getItem(int position)
	{
		return ketQua.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public Filter getFilter()
	{
		if (boLoc == null)
			boLoc = new LocTheoTu();
		return boLoc;
	}

	private static String chuanHoa(String s)
	{
		return Model.replaceAEIOU(s == null ? "" : s.toLowerCase());
	}

	private class LocTheoTu extends Filter
	{
		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			List<T> list = new ArrayList<T>();
			String chuoi = constraint == null ? "" : chuanHoa(constraint.toString()).trim();

			if (chuoi.length() == 0)
			{
				list.addAll(tatCa);
			}
			else
			{
				String[] cacTu = chuoi.split("\\s+");
				for (T item : tatCa)
				{
					String s = chuanHoa(String.valueOf(item));
					boolean khop = true;
					for (String tu : cacTu)
					{
						if (s.indexOf(tu) < 0)
						{
							khop = false;
							break;
						}
					}
					if (khop)
						list.add(item);
				}
			}

			FilterResults results = new FilterResults();
			results.values = list;
			results.count = list.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			ketQua = (results != null && results.values != null) ? (List<T>) results.values : new ArrayList<T>();
			Log.d("FilterWithSpaceAdapter", "'" + constraint + "' -> " + ketQua.size());
			if (ketQua.size() > 0)
				notifyDataSetChanged();
			else
				notifyDataSetInvalidated();
		}
	}
}
