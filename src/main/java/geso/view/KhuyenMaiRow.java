/*
 * Builds one promotion's row on the promotion screen and keeps it in step with its Ctkhuyenmai
 * model. The constructor creates the views and appends the bordered container to the activity's
 * mainLayout, and createRow then fills it with a header (number, description, move-up button) and,
 * in one case, a list of product name and quantity pairs. checkTongLuong validates the entered
 * quantities against a cap. updateKhuyenMai writes the chosen products back to the model. Both do
 * nothing unless createRow built that editable list.
 */
package geso.view;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import geso.activity.KhuyenMaiActivity;
import geso.best.pdabibica.R;
import geso.model.Ctkhuyenmai;

import java.util.ArrayList;
import java.util.List;

public class KhuyenMaiRow 
{
	/**
	 * Parallel lists: index i of spTenList and spSlList belong to the same product line; createRow
	 * rebuilds both when the up button is hidden.
	 */
	public List<TextView> spTenList=null;
	public List<EditText> spSlList=null;
	/**
	 * Cap on the summed quantities, set in createRow as tongluong times soxuat; if parsing fails
	 * it keeps its earlier value.
	 */
	public int maxTongLuong=0;
	public Ctkhuyenmai khuyenmai;
	public  KhuyenMaiActivity activity;
	public LinearLayout layoutKm;//ban chat la 1 linearlayout, contain 2 linearlayout
	public RelativeLayout layoutContent;//linh tinh, chua mo ta khuyen mai, va nut bam
	public LinearLayout layoutSpList;
	public TextView textStt;
	public TextView textDienGiai;
	public ImageButton btnUp;
	public ProgressDialog progDialog;
	/**
	 * True only after createRow built the editable product list; it gates checkTongLuong and
	 * updateKhuyenMai.
	 */
	public boolean batkytrong=false; //bat ky trong
	public KhuyenMaiRow(KhuyenMaiActivity activity, Ctkhuyenmai km)
	{
		this.khuyenmai = km;
		this.activity = activity;
		spTenList = new ArrayList<TextView>();
		spSlList = new ArrayList<EditText>();
		//----------------------------------------------
		layoutKm = new LinearLayout(activity);
		layoutContent = new RelativeLayout(activity);
		textStt = new TextView(activity);
		textDienGiai = new TextView(activity);
		btnUp = new ImageButton(activity);
		layoutSpList = new LinearLayout(activity); //khac null
		//----------------------------------------------
		layoutKm.setOrientation(LinearLayout.VERTICAL);
		layoutKm.setBackgroundResource(R.drawable.border4);
		activity.mainLayout.addView(layoutKm);
	}
	
	/**
	 * Scales by the display density, e.g. 10 dip gives 20 px at density 2.0; on any exception the
	 * input comes back unchanged.
	 */
	public float dip2px(float dip)
	{
		try {
			dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dip,activity.getResources().getDisplayMetrics());
		} catch (Exception e) {
			Log.d("KhuyenMaiRow","dip2px: Exception Message = "+e.getMessage());
		}
		return dip;
	}
	@SuppressLint("ResourceType")
	public void createRow( android.view.ViewGroup.LayoutParams kmParams, android.view.ViewGroup.LayoutParams contentParams, RelativeLayout.LayoutParams diengiaiParams, RelativeLayout.LayoutParams btnUpParams, RelativeLayout.LayoutParams sttParams, android.view.ViewGroup.LayoutParams spListParams, android.view.ViewGroup.LayoutParams spParams, RelativeLayout.LayoutParams spTenParams, RelativeLayout.LayoutParams spSlParams)
	{
		// Everything is cleared and re-added first, so calling createRow again rebuilds the row
		// instead of stacking duplicate children.
		batkytrong=false;
		layoutKm.removeAllViews();
		layoutContent.removeAllViews();
		layoutSpList.removeAllViews();
		
		layoutKm.addView(layoutContent);
		layoutKm.addView(layoutSpList);
		
		layoutContent.addView(textStt);
		layoutContent.addView(textDienGiai);
		layoutContent.addView(btnUp);
		
		layoutKm.setLayoutParams(kmParams);
		layoutContent.setLayoutParams(contentParams);
		textStt.setLayoutParams(sttParams);
		textStt.setId(100001);
		// STT is zero-based, so the first promotion shows as 1.
		textStt.setText(String.valueOf(khuyenmai.getSTT()+1));
		textStt.setGravity(Gravity.CENTER);
		textStt.setTextColor(Color.BLACK);
		textStt.setVisibility(View.VISIBLE);
		
		textDienGiai.setLayoutParams(diengiaiParams);
		textDienGiai.setText(khuyenmai.getDienGiai());
		textDienGiai.setGravity(Gravity.CENTER_VERTICAL);
		textDienGiai.setTextColor(Color.BLACK);
		textDienGiai.setVisibility(View.VISIBLE);
		
		btnUp.setLayoutParams(btnUpParams);
		btnUp.setId(100002);
		btnUp.setImageResource(R.drawable.up);
		btnUp.setBackgroundColor(Color.parseColor("#eeeeee"));
		btnUp.setScaleType(ImageView.ScaleType.FIT_CENTER);
		btnUp.setVisibility(View.VISIBLE);
		// move this promotion to the top of the list, shifting the rows above it down by one
		btnUp.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Acts only if there is more than one row and this promotion is not already first.
				if(activity.rows!=null && activity.rows.size()>1 && khuyenmai.getSTT()>0)
				{
					// The promotion is saved first because the loop's first step overwrites this
					// row's own khuyenmai. For example, with STT 3, rows 3, 2 and 1 take the
					// promotions of rows 2, 1 and 0 in turn, then row 0 takes the saved one. The
					// loop bound is read once at the start, and it assumes rows is indexed by STT.
					Ctkhuyenmai temp = khuyenmai; 
					for(int i=khuyenmai.getSTT();i>0;i--)
					{
						KhuyenMaiRow r = activity.rows.get(i-1);
						KhuyenMaiRow cr = activity.rows.get(i);
						cr.khuyenmai = r.khuyenmai;
						cr.khuyenmai.setSTT(i);
						cr.refresh();
					}
					KhuyenMaiRow r = activity.rows.get(0);
					r.khuyenmai = temp;
					r.khuyenmai.setSTT(0);
					r.refresh();
				}
			}
		});
		if (activity.checkDung)
		{
			btnUp.setVisibility(View.VISIBLE);
			// The right margin of 50 leaves room for the up button. The params object is the one
			// already set on textDienGiai, so the change applies at its next layout.
			diengiaiParams.setMargins(30, 1, 50, 1);
		}
		else
		{
			btnUp.setVisibility(View.GONE);
			diengiaiParams.setMargins(30, 1, 5, 1);
			layoutSpList.setLayoutParams(spListParams);
			layoutSpList.setOrientation(LinearLayout.VERTICAL);
			layoutSpList.removeAllViews();
			Log.d("KhuyenMaiRow.createRow", "Khong dung san pham... hinh thuc = '"+khuyenmai.getHinhthuc()+"'");
				this.spTenList = new ArrayList<TextView>();
				this.spSlList = new ArrayList<EditText>();
			// A tongluong that is not an integer makes parseInt throw here, uncaught. The list is
			// built only for form "2" with a positive total.
			if(Integer.parseInt(this.khuyenmai.getTongluong())>0 && khuyenmai.getHinhthuc().equals("2")){//neu tong luong >0, co the hieu no la hinh thuc 2, do ko dung san pham khuyen mai
				batkytrong =true;
				
				Log.d("KhuyenMaiRow.createRow", "Tong luong > 0 ");
				try {
					// Example: tongluong 5 and soxuat 2 give a cap of 10.
					maxTongLuong = Integer.parseInt(this.khuyenmai.getTongluong())*Integer.parseInt(this.khuyenmai.getSoxuat());//san pham hinh thuc 2, su dung tong xuat voi tong luong lam return
				} catch (Exception e) {}
				// The description is replaced with one that shows the cap.
				this.textDienGiai.setText(this.khuyenmai.getDienGiai()
							+ " (Tổng lượng:"+maxTongLuong+")");
				// them spppKm
				String[] sp = this.khuyenmai.getSanpham2().split(";");
				Log.d("KhuyenMaiRow.createRow", "sp.length = "+sp.length);
				for(int i=0;i<sp.length;i++) //sp de day lai la tong luong'
				{
					RelativeLayout layoutSp = new RelativeLayout(activity);
					layoutSp.setLayoutParams(spParams);
					layoutSp.setBackgroundColor(Color.parseColor("#FFFFFF"));
					layoutSpList.addView(layoutSp);
					String ten = sp[i].split(" -- ")[0];
					// The first product is prefilled with the whole cap and the rest with 0, so
					// the starting sum equals the cap.
					String sl = ((i==0)? String.valueOf(maxTongLuong):"0");
					Log.d("KhuyenMaiRow.createRow", "sp["+i+"] = "+sp[i]);
					Log.d("KhuyenMaiRow.createRow", "ten = "+ten);
					Log.d("KhuyenMaiRow.createRow", "sl = "+sl);
					RelativeLayout.LayoutParams _paramTen = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
					_paramTen.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
					_paramTen.setMargins(10, 1, 75, 1);
					Display display = activity.getWindowManager().getDefaultDisplay();
					int width = display.getWidth();
					// The quantity field takes a fifth of the screen width on the right; the
					// name's right margin of 75 keeps it clear of the field.
					RelativeLayout.LayoutParams _paramSl = new RelativeLayout.LayoutParams(width/5, WindowManager.LayoutParams.FILL_PARENT);
					_paramSl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
					
					TextView textTen = new TextView(activity);
					textTen.setLayoutParams(_paramTen);
					// Every product line reuses ids 200001 and 200002, each inside its own
					// RelativeLayout.
					textTen.setId(200001);
					textTen.setTextColor(Color.BLACK);
					textTen.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
					textTen.setGravity(Gravity.CENTER_VERTICAL);
					textTen.setText(ten);
					layoutSp.addView(textTen);
					this.spTenList.add(textTen);
					
					
					EditText txtSoluong = new EditText(activity);
					txtSoluong.setBackgroundColor(Color.parseColor("#e7e7e7"));
					txtSoluong.setLayoutParams(_paramSl);
					txtSoluong.setId(200002);
					txtSoluong.setGravity(Gravity.RIGHT);
					txtSoluong.setInputType(InputType.TYPE_CLASS_NUMBER);
					txtSoluong.setText(sl);
					layoutSp.addView(txtSoluong);
					this.spSlList.add(txtSoluong);
				}
				
				Log.d("KhuyenMaiRow.createRow", "spTenList.size = "+this.spTenList.size());
				Log.d("KhuyenMaiRow.createRow", "spSlList.size = "+this.spSlList.size());
				
			}
			layoutSpList.refreshDrawableState();
		}
		
		layoutKm.refreshDrawableState();
		activity.mainLayout.refreshDrawableState();
	}
	public void addTo(LinearLayout mainLayout)
	{
		try 
		{
			mainLayout.addView(layoutKm);
		} catch (Exception e) {}
	}
	/**
	 * Only the number and plain description are reset; the product list and the cap suffix on the
	 * description are not rebuilt.
	 */
	public void refresh()
	{
		textStt.setText(String.valueOf(khuyenmai.getSTT()+1));
		textDienGiai.setText(khuyenmai.getDienGiai());
	}
	/**
	 * Sums all quantity fields. Empty or unparsable text counts as 0, and decimals are truncated
	 * by the int cast. It fails only when the sum exceeds maxTongLuong, and always passes when
	 * batkytrong is false.
	 */
	public boolean checkTongLuong()
    { 
		boolean bRet=true;
		if(batkytrong)
		{
			 int tongluong = 0;
		        for(int i=0; i<spSlList.size();i++)
		        {
		            String slStr = spSlList.get(i).getText().toString();
		            int sl=0;
		            try {
		                sl = (int) Double.parseDouble(slStr);
		            } catch (Exception e) {}
		            tongluong+=sl;
		        }
		        if(tongluong > maxTongLuong){
		        	bRet=false;
		         }
		}
        return bRet;
    }
	
	/**
	 * Writes the products with a quantity above 0 to the model as "name -- qty" joined by ";". For
	 * example, A=3, B=0, C=2 gives "A -- 3;C -- 2", and no selection gives an empty string. The
	 * model is untouched when batkytrong is false.
	 */
	public void updateKhuyenMai(){
		if(khuyenmai!=null)
        {
            String selectedStr = "";
            if(batkytrong)
            {
                for(int i=0; i<spTenList.size(); i++)
                {
                    String slStr = spSlList.get(i).getText().toString();
                    int sl=0;
                    try {
                        sl = (int) Double.parseDouble(slStr);
                    } catch (Exception e) {}
                    if(sl>0)
                    {
                        selectedStr += spTenList.get(i).getText().toString()+ " -- "+ sl+";";
                    }
                }
                if(selectedStr.length() > 0){
                    // Drops the trailing ";" added after the last entry.
                    selectedStr = selectedStr.substring(0,selectedStr.length()-1);
                }
                khuyenmai.setSanpham2Selected(selectedStr);
            }
        }
	}
	
}
