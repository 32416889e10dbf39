/*
 * Screen that creates a new customer or edits an existing one: a non-blank khId from the intent
 * selects edit mode, in which the route and frequency pickers are hidden. onCreate wires the views
 * and then calls LoadData, whose single server reply fills the text fields (edit mode only) and
 * the province, delivery-staff, shop-position and shop-type pickers. Choosing a province loads its
 * districts, and choosing a district loads its wards, through the shared ttId and qhId fields.
 * Save sends the typed text and every chosen id to the server, then on success flags MainActivity
 * to reload customers and closes.
 */
package geso.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import geso.best.pdabibica.R;
import geso.info.MainInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import geso.model.DataRs;
import geso.model.Model;
import geso.model.Nhanvien;
import geso.model.Tuyenbanhang;
import geso.util.GetResponse;
import geso.util.MyAsyncTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class TaoMoiKhActivity extends RootActivity
{

	public static String thongbao;
	/**
	 * Static, so these values outlive one instance of the screen; onCreate resets resultB for that
	 * reason.
	 */
	public static boolean runOnline = false, resultB = false;
	private static String lchPk_seq = "";
	/**
	 * Sent with the customer by Save. Being static, they are cleared in onCreate so coordinates
	 * from an earlier visit are not reused.
	 */
	public static String lat = "";
	public static String lon = "";
	/**
	 * Index into ListTBH of the chosen route. -1 is rejected by the save button, and onCreate
	 * starts it at 0.
	 */
	public static int posTbh = -1;
	/**
	 * Kept for the anonymous listeners and server callbacks, which need a Context for dialogs and
	 * tasks.
	 */
	Context context;
	MainInfo info;
	protected Nhanvien nv;
	/**
	 * Refers to the same list object as MainActivity.tbhList, so it stays in step with
	 * tuyenbhList, which is built from it in order.
	 */
	List<Tuyenbanhang> ListTBH;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate so it is already set when later setup code runs.
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taomoikhachhang);
		lat = "";
		lon = "";
		resultB = false;
		// Missing extras throw here and are only logged; info then stays null and the check below
		// closes the screen.
		try
		{
			Bundle extras = getIntent().getExtras();
			info = (MainInfo) extras.getSerializable("info");
			runOnline = info.runOnline;
			khId = extras.getString("khId");
		} catch (Exception er)
		{
			Log.d("DonHangListActivity.onCreate", "Exception Message = "
					+ er.getMessage());
		}
		// Closing without this return would let the code below dereference info.
		if (info == null)
		{
			MainActivity.message = "Xảy ra lỗi ứng dụng (info = null)!";
			this.finish();
			return;
		}

		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		// A non-blank khId means an existing customer is edited; blank means a new one is created.
		if (khId.trim().length() > 0)
			textTitle.setText("Cập nhật khách hàng");
		else
			textTitle.setText("Tạo mới khách hàng");

		chkHoatdong = (CheckBox) findViewById(R.id.chkXoa);
		txtTen = (EditText) findViewById(R.id.txtTenkhachhang);
		txtDienthoai = (EditText) findViewById(R.id.txtDtkhachhang);
		txtDiachi = (EditText) findViewById(R.id.txtDckhachhang);
		viewmap = (ImageView) findViewById(R.id.viewmap);
		tbh = (Spinner) findViewById(R.id.cbotuyenbanhang);
		loaicuahangSpiner = (Spinner) findViewById(R.id.loaicuahangSpiner);
		ListTBH = MainActivity.tbhList;
		NVGNSpiner = (Spinner) findViewById(R.id.NVGNSpiner);
		tsvt = (Spinner) findViewById(R.id.cbotanso);
		// Tuyen ban hang
		tuyenbhList = new String[ListTBH.size()];
		posTbh = 0;
		for (int i = 0; i < ListTBH.size(); i++)
		{
			Tuyenbanhang tb = ListTBH.get(i);
			tuyenbhList[i] = tb.getTen();
		}

		// The route and frequency pickers exist only for a new customer; Save sends empty tbhId
		// and tanso otherwise.
		if (khId.trim().length() <= 0)
		{
			tbhList = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, tuyenbhList);
			tbhList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			tbh.setAdapter(tbhList);

			// Preselects the route last used by MainActivity; onNothingSelected falls back to that
			// same index.
			tbh.setSelection(MainActivity.postTaoMoiKH);
			tbh.setOnItemSelectedListener(new OnItemSelectedListener()
			{

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id)
				{
					posTbh = position;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
					posTbh = MainActivity.postTaoMoiKH;
				}
			});

			// posTs indexes this array in Save. The default 2 picks "F4", and setSelection(2) plus
			// the onNothingSelected fallback keep posTs and the visible choice equal.
			tansovtList = new String[]{"F2-1", "F2-2", "F4", "F8"};
			posTs = 2;
			tsvtList = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, tansovtList);
			tsvtList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			tsvt.setAdapter(tsvtList);

			tsvt.setSelection(2);
			tsvt.setOnItemSelectedListener(new OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id)
				{
					posTs = position;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
					posTs = 2;
				}
			});
		} else
		{
			// In edit mode the route and frequency cannot be changed here.
			tbh.setVisibility(View.GONE);
			tsvt.setVisibility(View.GONE);
		}

		// Save khach hang
		btnCapNhatKh = (Button) findViewById(R.id.btnLuukh);
		// Checks run in order and stop at the first failure, so only one message shows per tap.
		btnCapNhatKh.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The route is checked only in create mode (it must be a row of ListTBH, which is
				// empty when the rep has no routes); name, address and phone are required in both
				// modes, and the first missing one stops the save.
				if (khId.trim().length() <= 0)
					if (posTbh < 0 || posTbh >= ListTBH.size())
					{
						Model.ThongBao(context, "Thông báo", "Vui lòng chọn tuyến bán hàng");
						return;
					}
				if (txtTen.getText().toString().trim().length() <= 0)
				{
					Model.ThongBao(context,"Thông báo", "Vui lòng nhập tên khách hàng");
					return;
				}
				if (txtDiachi.getText().toString().trim().length() <= 0)
				{
					Model.ThongBao(context,"Thông báo", "Vui lòng nhập địa chỉ");
					return;
				}
				if (txtDienthoai.getText().toString().trim().length() <= 0)
				{
					Model.ThongBao(context, "Thông báo", "Vui lòng nhập số điện thoại");
					return;
				}
				// Save trusts these checks; in create mode it indexes ListTBH with posTbh
				// directly.
				Save();
			}
		});

		tinhthanhSp = (Spinner) findViewById(R.id.tinhthanh);
		quanhuyenSp = (Spinner) findViewById(R.id.quanhuyen);
		phuongxaSp = (Spinner) findViewById(R.id.phuongxa);
		vtchSp = (Spinner) findViewById(R.id.vtch);
		btnThoat = (Button) findViewById(R.id.btnTaomoikhExit);
		btnThoat.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// Opens the map with an empty khId and the address as currently typed, not as last saved.
		viewmap.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(TaoMoiKhActivity.this,
						ToadoKHMapActivity.class);
				intent.putExtra("info", info);
				intent.putExtra("khId", "");
				intent.putExtra("ddkdId", info.ddkdId);
				intent.putExtra("nppId", info.nppId);
				intent.putExtra("diachi", txtDiachi.getText().toString());
				startActivity(intent);
			}
		});

		// Runs last because its callback fills spinners and listeners assigned above.
		LoadData();
	}

	public void Save()
	{
		// Request parameters keyed by name; ids chosen on a placeholder row are sent as empty
		// strings.
		LinkedHashMap<String, Object> client = new LinkedHashMap<String, Object>();
		client.put("khId", khId);
		client.put("ddkdId", info.ddkdId);
		client.put("nppId", info.nppId);
		client.put("ten", txtTen.getText().toString().trim());
		client.put("dienthoai", txtDienthoai.getText().toString().trim());
		client.put("diachi", txtDiachi.getText().toString().trim());
		client.put("lat", lat);
		client.put("lon", lon);

		if (khId.trim().length() <= 0)
		{
			// posTbh was range-checked by the save button; calling Save by another path with
			// posTbh out of range would throw here.
			client.put("tbhId", ListTBH.get(posTbh).getId());
			client.put("tanso", tansovtList[posTs]);
		} else
		{
			client.put("tbhId", "");
			client.put("tanso", "");
		}
		// Status is always sent as "1" from this screen.
		client.put("trangthai", "1");
		client.put("lchId", lchId);
		client.put("nvgnId", nvgnId);
		client.put("ttId", ttId);
		client.put("qhId", qhId);
		client.put("pxId", pxId);
		client.put("vtchId", vtchId);

		MyAsyncTask exc = new MyAsyncTask(info, client,
				"TaoMoiKhachHangNew", true, context);
		exc.timeout = 300000;
		exc.setOnResultsListener(new GetResponse()
		{

			@Override
			public void getData(String result, boolean success)
			{
				// The reply must be a JSON array whose first object has MSG and RESULT; only
				// RESULT "1" counts as success. With no network success the default message is
				// shown, and a malformed reply shows "Error:" plus the parse message.
				boolean thanhcong = false;
				String msg = "Không thể tạo mới KH";
				String khIdNew = "";
				Log.e("result TaoMoiKhachHangNew ", "" + result);
				if (success)
				{
					try
					{
						JSONArray js = new JSONArray(result);
						JSONObject obj = js.getJSONObject(0);
						msg = obj.getString("MSG");
						if (obj.getString("RESULT").equals("1"))
						{
							thanhcong = true;
							// Only a new customer gets an id back; in edit mode khId is already
							// known.
							if (khId.trim().length() <= 0)
								khIdNew = obj.getString("khId");
						}
					} catch (Exception e)
					{
						thanhcong = false;
						e.printStackTrace();
						msg = "Error:" + e.getMessage();
					}
				}
				if (thanhcong)
				{
					// Both branches make MainActivity reload its customers; a new customer also
					// hands back its id and route index so MainActivity can go to it.
					if (khId.trim().length() > 0)
					{
						Toast.makeText(TaoMoiKhActivity.this, msg,
								Toast.LENGTH_LONG).show();
						MainActivity.needToReloadKhachHang = true;
						TaoMoiKhActivity.this.finish();
					}else{
						Toast.makeText(TaoMoiKhActivity.this, msg,
								Toast.LENGTH_LONG).show();
						MainActivity.needToReloadKhachHang = true;
						MainActivity.khId = khIdNew;
						MainActivity.Id_tbh = posTbh;
						TaoMoiKhActivity.this.finish();
					}
				}else{
					// On failure the screen stays open with the input kept, so the user can retry.
					Model.ThongBao(context, "Thông báo", msg);
				}
			}
		});
		exc.execute();

	}

	/**
	 * Fetches everything the pickers need in one call, plus the customer row when khId is set.
	 */
	public void LoadData()
	{
		LinkedHashMap<String, Object> client = new LinkedHashMap<String, Object>();
		client.put("khId", khId);
		client.put("ddkdId", info.ddkdId);
		client.put("nppId", info.nppId);
		MyAsyncTask exc = new MyAsyncTask(info, client,
				"KhachHang_GetNewInfo", true, context);
		exc.timeout = 300000;
		exc.setOnResultsListener(new GetResponse()
		{

			@Override
			public void getData(String result, boolean success)
			{
				String ttStr = "";
				String nvgnStr = "";
				String lchStr = "";
				String vtchStr = "";
				if (success)
				{
					try
					{
						JSONArray js = new JSONArray(result);
						JSONObject obj = js.getJSONObject(0);
						// LoadKH must run before the Ve methods below, since they use nvgnId,
						// lchId, vtchId and ttId to pick the saved row.
						if (khId.trim().length() > 0)
						{
							LoadKH(obj.getString("KHACHHANG"));
						}
						ttStr = obj.getString("TINHTHANH");
						nvgnStr = obj.getString("NVGN");
						lchStr = obj.getString("LOAICUAHANG");
						vtchStr = obj.getString("VITRICUAHANG");

					} catch (Exception e)
					{
					}
				}
				// Builds the province picker first; its selection then loads districts and in turn
				// wards.
				VeTinhThanh(ttStr);
				VeNVGN(nvgnStr);
				VeVTCH(vtchStr);
				VeLCH(lchStr);
			}
		});
		exc.execute();
	}

	/**
	 * Fills the text fields and saved ids from the KHACHHANG array; with several rows the last one
	 * wins, and an empty array changes nothing.
	 */
	public void LoadKH(String js)
	{
		try
		{
			JSONArray jArr = new JSONArray(js);
			for (int i = 0; i < jArr.length(); i++)
			{
				txtTen.setText(jArr.getJSONObject(i).getString("ten"));
				txtDienthoai.setText(jArr.getJSONObject(i).getString("dienthoai"));
				txtDiachi.setText(jArr.getJSONObject(i).getString("diachi"));
				nvgnId = jArr.getJSONObject(i).getString("NVGN_FK");
				lchId = jArr.getJSONObject(i).getString("lch_fk");
				vtchId = jArr.getJSONObject(i).getString("vtch_fk");
				ttId = jArr.getJSONObject(i).getString("tinhthanh_fk");
				qhId = jArr.getJSONObject(i).getString("quanhuyen_fk");
				pxId = jArr.getJSONObject(i).getString("phuongxa_fk");
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Requests the districts of the province in ttId. The raw reply must itself be the JSON array
	 * that VeQuanHuyen parses.
	 */
	public void LoadQuanHuyen()
    {
        LinkedHashMap<String, Object> client = new LinkedHashMap<String, Object>();
        client.put("ddkdId", info.ddkdId);
        client.put("nppId", info.nppId);
        client.put("ttId", ttId);
        MyAsyncTask exc = new MyAsyncTask(info, client, "getQuanHuyen", true,
                context);
        exc.timeout = 300000;
        exc.setOnResultsListener(new GetResponse()
        {
            @Override
            public void getData(String result, boolean success)
            {
                // On failure an empty string makes VeQuanHuyen show only its placeholder, so no
                // stale districts remain.
                String qhStr = "";
                if (success)
                {
                    qhStr = result;
                }
                VeQuanHuyen(qhStr);
            }
        });
        exc.execute();
    }

	/**
	 * Sends both qhId and ttId; the reply is passed as-is to VePhuongXa.
	 */
	public void LoadPhuongXa()
	{
		LinkedHashMap<String, Object> client = new LinkedHashMap<String, Object>();
		client.put("ddkdId", info.ddkdId);
		client.put("nppId", info.nppId);
		client.put("qhId", qhId);
        client.put("ttId", ttId);
		MyAsyncTask exc = new MyAsyncTask(info, client, "getPhuongXa", true,
				context);
		exc.timeout = 300000;
		exc.setOnResultsListener(new GetResponse()
		{

			@Override
			public void getData(String result, boolean success)
			{
				String pxStr = "";
				if (success)
				{
					pxStr = result;
				}
				VePhuongXa(pxStr);
			}
		});
		exc.execute();
	}

	public void VeTinhThanh(String ttString)
	{
		// Position 0 is a placeholder with an empty id, so every server row sits one place lower.
		int index = 0;
		List<String> tmp = new ArrayList<String>();
		// The list is rebuilt on each call; tinhthanhList and tmp stay parallel, so a spinner
		// position indexes both.
		tinhthanhList.clear();

		tinhthanhList.add(new DataRs("", "Chọn tỉnh thành"));
		tmp.add("Chọn tỉnh thành");

		try
		{
			if (ttString.trim().length() > 0)
			{
				JSONArray jsArr = new JSONArray(ttString);
				for (int i = 0; i < jsArr.length(); i++)
				{
					DataRs d = new DataRs();
					d.id = jsArr.getJSONObject(i).getString("PK_SEQ");
					d.ten = jsArr.getJSONObject(i).getString("TEN");

					tmp.add(jsArr.getJSONObject(i).getString("TEN"));
					// Example: if ttId matches the third row (i = 2), index becomes 3 because of
					// the placeholder. No match leaves index 0.
					if (ttId.equals(d.id))
						index = i + 1;
					tinhthanhList.add(d);
				}
			}
		} catch (Exception e)
		{
			// A bad row stops the loop, but the rows already added are still shown.
			e.printStackTrace();
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, tmp);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tinhthanhSp.setAdapter(adapter);
		tinhthanhSp
				.setOnItemSelectedListener(new OnItemSelectedListener()
				{

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id)
					{
						// Choosing the placeholder sets ttId to "", which empties the district and
						// ward pickers instead of calling the server.
						ttId = tinhthanhList.get(position).id;
						if (ttId.trim().length() > 0)
						{
							LoadQuanHuyen();
						} else
						{
							VeQuanHuyen("");
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent)
					{
					}
				});

		// Done after the listener is attached, so the restored province also triggers its district
		// load, which in edit mode restores qhId in the same way.
		tinhthanhSp.setSelection(index);
	}

	public void VeQuanHuyen(String qhString)
	{
		// Same layout as the province picker: placeholder at 0 and server rows at i + 1.
		int index = 0;
		List<String> tmp = new ArrayList<String>();
		quanhuyenList.clear();

		quanhuyenList.add(new DataRs("", "Chọn quận/huyện"));
		tmp.add("Chọn quận/huyện");

		try
		{
			if (qhString.trim().length() > 0)
			{
				JSONArray jsArr = new JSONArray(qhString);
				for (int i = 0; i < jsArr.length(); i++)
				{
					DataRs d = new DataRs();
					d.id = jsArr.getJSONObject(i).getString("PK_SEQ");
					d.ten = jsArr.getJSONObject(i).getString("TEN");

					tmp.add(jsArr.getJSONObject(i).getString("TEN"));
					// In edit mode qhId comes from LoadKH, so the saved district is reselected
					// once the list arrives.
					if (qhId.equals(d.id))
						index = i + 1;
					quanhuyenList.add(d);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, tmp);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		quanhuyenSp.setAdapter(adapter);
		quanhuyenSp
				.setOnItemSelectedListener(new OnItemSelectedListener()
				{

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id)
					{
						// A real district loads its wards; the placeholder clears them so an old
						// ward cannot remain on screen.
						qhId = quanhuyenList.get(position).id;
						if (qhId.trim().length() > 0)
						{
							LoadPhuongXa();
						} else
						{
							VePhuongXa("");
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent)
					{
					}
				});

		// Setting the selection last lets the listener above cascade to the ward list.
		quanhuyenSp.setSelection(index);
	}

	/**
	 * Last level of the address chain; choosing a ward only updates pxId.
	 */
	public void VePhuongXa(String pxString)
	{
		int index = 0;
		List<String> tmp = new ArrayList<String>();
		phuongxaList.clear();

		phuongxaList.add(new DataRs("", "Chọn phường xã"));
		tmp.add("Chọn phường xã");

		try
		{
			if (pxString.trim().length() > 0)
			{
				JSONArray jsArr = new JSONArray(pxString);
				for (int i = 0; i < jsArr.length(); i++)
				{
					DataRs d = new DataRs();
					d.id = jsArr.getJSONObject(i).getString("PK_SEQ");
					d.ten = jsArr.getJSONObject(i).getString("TEN");
					// index is i + 1 because the placeholder holds position 0.
					if (pxId.equals(d.id))
						index = i + 1;
					tmp.add(jsArr.getJSONObject(i).getString("TEN"));
					phuongxaList.add(d);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, tmp);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		phuongxaSp.setAdapter(adapter);
		// pxId is read by Save, so it must follow the visible choice; the placeholder makes it
		// empty.
		phuongxaSp.setOnItemSelectedListener(new OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				pxId = phuongxaList.get(position).id;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		phuongxaSp.setSelection(index);
	}

	/**
	 * Delivery staff picker, with the same placeholder-at-0 layout; the selected row's id goes to
	 * nvgnId.
	 */
	public void VeNVGN(String nvgnString)
	{
		int index = 0;
		List<String> tmp = new ArrayList<String>();
		nvgnList.clear();

		nvgnList.add(new DataRs("", "Chọn NVGN"));
		tmp.add("Chọn NVGN");
		try
		{
			if (nvgnString.trim().length() > 0)
			{
				JSONArray jsArr = new JSONArray(nvgnString);
				for (int i = 0; i < jsArr.length(); i++)
				{
					DataRs d = new DataRs();
					d.id = jsArr.getJSONObject(i).getString("PK_SEQ");
					d.ten = jsArr.getJSONObject(i).getString("TEN");
					// The saved staff id from LoadKH picks the starting row; no match keeps the
					// placeholder.
					if (nvgnId.equals(d.id))
						index = i + 1;
					tmp.add(jsArr.getJSONObject(i).getString("TEN"));
					nvgnList.add(d);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, tmp);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		NVGNSpiner.setAdapter(adapter);
		NVGNSpiner.setOnItemSelectedListener(new OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				nvgnId = nvgnList.get(position).id;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		NVGNSpiner.setSelection(index);
	}

	/**
	 * Shop-position picker, with the same layout and a placeholder row whose id is empty.
	 */
	public void VeVTCH(String vtchString)
	{
		int index = 0;
		List<String> tmp = new ArrayList<String>();
		vtchList.clear();

		vtchList.add(new DataRs("", "Chọn Vị trí cửa hàng "));
		tmp.add("Chọn Vị trí cửa hàng ");
		try
		{
			if (vtchString.trim().length() > 0)
			{
				JSONArray jsArr = new JSONArray(vtchString);
				for (int i = 0; i < jsArr.length(); i++)
				{
					DataRs d = new DataRs();
					d.id = jsArr.getJSONObject(i).getString("PK_SEQ");
					d.ten = jsArr.getJSONObject(i).getString("TEN");
					// Restores vtchId loaded by LoadKH; a new customer starts with "" and so with
					// the placeholder.
					if (vtchId.equals(d.id))
						index = i + 1;
					tmp.add(jsArr.getJSONObject(i).getString("TEN"));
					vtchList.add(d);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, tmp);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		vtchSp.setAdapter(adapter);
		vtchSp.setOnItemSelectedListener(new OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				vtchId = vtchList.get(position).id;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		vtchSp.setSelection(index);
	}

	/**
	 * Shop-type picker; the chosen row's id goes to lchId for Save.
	 */
	public void VeLCH(String lchString)
	{
		int index = 0;
		List<String> tmp = new ArrayList<String>();
		lchList.clear();

		lchList.add(new DataRs("", "Chọn loại cửa hàng "));
		tmp.add("Chọn loại cửa hàng ");
		try
		{
			if (lchString.trim().length() > 0)
			{
				JSONArray jsArr = new JSONArray(lchString);
				for (int i = 0; i < jsArr.length(); i++)
				{
					DataRs d = new DataRs();
					d.id = jsArr.getJSONObject(i).getString("PK_SEQ");
					d.ten = jsArr.getJSONObject(i).getString("TEN");
					// The saved type is selected at i + 1, after the placeholder.
					if (lchId.equals(d.id))
						index = i + 1;
					tmp.add(jsArr.getJSONObject(i).getString("TEN"));
					lchList.add(d);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, tmp);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		loaicuahangSpiner.setAdapter(adapter);
		loaicuahangSpiner.setOnItemSelectedListener(new OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				lchId = lchList.get(position).id;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		loaicuahangSpiner.setSelection(index);
	}

	/**
	 * Adapter over tuyenbhList, created only for a new customer.
	 */
	ArrayAdapter<String> tbhList = null;
	String[] tuyenbhList;
	Spinner tbh = null;
	ArrayAdapter<String> tsvtList = null;
	Spinner tsvt = null, quanhuyenSp, phuongxaSp, vtchSp, loaicuahangSpiner, tinhthanhSp,
			NVGNSpiner = null;
	EditText txtTen = null, txtDiachi = null, txtDienthoai = null;
	Button btnCapNhatKh = null, btnThoat = null;
	CheckBox chkHoatdong;
	public String ten = "", diachi = "", sodt = "";
	/**
	 * Frequency labels; posTs is an index into this array.
	 */
	String[] tansovtList;
	int posTs;
	ImageView viewmap;
	/**
	 * Each list mirrors its spinner row for row, with a placeholder at position 0 whose id is
	 * empty.
	 */
	List<DataRs> tinhthanhList = new ArrayList<DataRs>(), quanhuyenList = new ArrayList<DataRs>(),
			phuongxaList = new ArrayList<DataRs>(), vtchList = new ArrayList<DataRs>(),
			lchList = new ArrayList<DataRs>(), nvgnList = new ArrayList<DataRs>();
	/**
	 * Chosen ids, shared by the pickers, the server callbacks and Save; an empty string means
	 * nothing chosen, and a non-blank khId selects edit mode.
	 */
	public String ttId = "", qhId = "", pxId = "", nvgnId = "", vtchId = "", lchId = "", khId = "";
}
