/*
 * Main screen after login. onCreate builds the menu from LoginActivity.menuList and loads the
 * routes on a worker thread. Selecting a route loads its customers, and selecting a customer
 * stores it in info and in the static fields. chonMenu dispatches on the button text: some items
 * run a server call through chayNen, some load a list and let the user pick through
 * chonTuDanhSach, and the rest open a screen with info in the Intent. The static fields are shared
 * with other screens, which can set needToReloadKhachHang and Id_tbh so that onResume reloads the
 * customers.
 */
package geso.activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import geso.best.pdabibica.R;
import geso.db.ODBH;
import geso.info.MainInfo;
import geso.model.KhachHang;
import geso.model.KhaoSat;
import geso.model.ThongBao;
import geso.model.Tuyenbanhang;
import geso.model.Video;
import geso.model.DaiDienKinhDoanh;
import geso.model.Ctkhuyenmai;
import geso.model.SanPham;

/**
 * The main screen after login: picks the route and the customer, and runs the menu the server
 * gives (LoginActivity.menuList).
 */
public class MainActivity extends RootActivity
{
	/**
	 * Hides RootActivity's instance field of the same name, so every unqualified info in this
	 * class is this static copy, set in onCreate.
	 */
	public static MainInfo info;
	public static boolean daDangNhapOnline = false;
	/**
	 * When true, moving to a different customer clears info.nearest_lat/lon once and resets the
	 * flag.
	 */
	public static boolean resetNearestLatLon = false;
	public static boolean needToReloadKhachHang = false;
	public static String ktToadoKhResult = "";
	public static String ktToadoKhMessage = "";
	/**
	 * btnSync is static and is reassigned on each onCreate.
	 */
	public static Button btnSync = null;

	/**
	 * Both lists are replaced only on the UI thread, inside handler posts. Entry 0 of khList is
	 * treated as "no customer" by chonKhachHang and by the audit list.
	 */
	public static List<Tuyenbanhang> tbhList;
	public static List<KhachHang> khList;
	/**
	 * Route whose customers should be shown; loadKhachHang drops results for any other route.
	 */
	public static String tbhCurrentId = "";
	/**
	 * Last chosen customer code, used to reselect that customer after a reload.
	 */
	public static String khId = "";
	// Vị trí tuyến đang chọn; TaoMoiKhActivity đọc postTaoMoiKH và trả tuyến mới qua Id_tbh
	public static int postTaoMoiKH = 0;
	public static int Id_tbh = 0;
	/**
	 * Holds the chosen customer's name (getTenKh), or "" when none is chosen.
	 */
	public static String khachhangLsId = "";
	public static String sdtLs = "";

	Spinner cboTuyen = null;
	Spinner cboKhachHang = null;
	LinearLayout menuLayout = null;
	Handler handler = new Handler();

	/**
	 * Work run off the UI thread; the returned text is shown to the user by chayNen.
	 */
	interface TacVu
	{
		String chay();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// With no MainInfo from RootActivity the screen closes before any view or listener is set
		// up.
		MainActivity.info = super.info;
		if(info == null)
		{
			finish();
			return;
		}

		ODBH.configODBH(this);

		cboTuyen = (Spinner) findViewById(R.id.cboTuyen);
		cboKhachHang = (Spinner) findViewById(R.id.cboKhachHang);
		menuLayout = (LinearLayout) findViewById(R.id.menuLayout);
		btnSync = (Button) findViewById(R.id.btnSync);
		btnSync.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				DongBo();
			}
		});

		cboTuyen.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if(position >= tbhList.size())
					return;
				// Both statics get the spinner position, not the route id; onResume compares
				// Id_tbh with the spinner position.
				postTaoMoiKH = Id_tbh = position;
				tbhCurrentId = tbhList.get(position).getId();
				loadKhachHang();
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});

		cboKhachHang.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				chonKhachHang(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// The menu is built at once. loadTuyen sets the route adapter later, and its selection
		// fires onItemSelected, which loads the customers.
		taoMenu();
		loadTuyen();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(info == null)
			return;
		// Read on every resume so changes saved by the settings screen take effect.
		docCauHinh();

		// message is RootActivity's static text left by another screen; it is shown once and then
		// cleared.
		if(message != null && message.trim().length() > 0)
		{
			ThongBao(message);
			message = "";
		}

		if(needToReloadKhachHang)
		{
			needToReloadKhachHang = false;
			// If another screen switched the route, selecting it fires the listener, which
			// reloads. Selecting the same position does not fire again, so that case reloads
			// directly.
			if(tbhList != null && Id_tbh < tbhList.size() && Id_tbh != cboTuyen.getSelectedItemPosition())
				cboTuyen.setSelection(Id_tbh);
			else
				loadKhachHang();
		}
	}

	// SettingActivity ghi "sudungkho;htspdh" vào conf.inf
	private void docCauHinh()
	{
		try
		{
			// Only the first line is read. A missing file, a null line or fewer than two ';' parts
			// throws, gets logged, and leaves the previous values. For example, "1;0" gives
			// Sudungkho "1" and htspdh "0".
			BufferedReader br = new BufferedReader(new InputStreamReader(openFileInput("conf.inf"), "UTF-8"));
			String s = br.readLine();
			br.close();
			String parts[] = s.split(";");
			info.Sudungkho = parts[0].trim();
			info.htspdh = parts[1].trim();
		}
		catch(Exception e)
		{
			Log.d("MainActivity", "docCauHinh: " + e.getMessage());
		}
	}

	private void loadTuyen()
	{
		new Thread()
		{
			public void run()
			{
				// Network or database work runs on the worker; only the posted Runnable touches
				// the spinner.
				final List<Tuyenbanhang> list = Tuyenbanhang.getAll(info, new ArrayList<Tuyenbanhang>());
				handler.post(new Runnable()
				{
					public void run()
					{
						tbhList = list;
						List<String> ten = new ArrayList<String>();
						int chon = 0;
						for(int i = 0; i < tbhList.size(); i++)
						{
							ten.add(tbhList.get(i).getTen());
							// The route flagged "1" is preselected; if several are flagged the
							// last one wins, and if none is, the first is used.
							if("1".equals(tbhList.get(i).getCurrent()))
								chon = i;
						}
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.this, R.layout.simple_spinner_item, ten);
						adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
						cboTuyen.setAdapter(adapter);
						cboTuyen.setSelection(chon);
					}
				});
			}
		}.start();
	}

	private void loadKhachHang()
	{
		// Captured before the thread starts so the posted result can be checked against the route
		// selected by then.
		final String tbhId = tbhCurrentId;
		new Thread()
		{
			public void run()
			{
				final List<KhachHang> list = KhachHang.getKhList(info, tbhId, new ArrayList<KhachHang>());
				handler.post(new Runnable()
				{
					public void run()
					{
						// Spinner có thể báo chọn nhiều lần: bỏ kết quả của tuyến không còn được chọn
						if(!tbhId.equals(tbhCurrentId))
							return;
						khList = list;
						List<String> ten = new ArrayList<String>();
						int chon = 0;
						for(int i = 0; i < khList.size(); i++)
						{
							ten.add(khList.get(i).getTenKh());
							// Index 0 is never matched; an unknown khId leaves chon at 0, which
							// means no customer.
							if(i > 0 && khList.get(i).getMaKh().equals(khId))
								chon = i;
						}
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.this, R.layout.simple_spinner_item, ten);
						adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
						cboKhachHang.setAdapter(adapter);
						cboKhachHang.setSelection(chon);
						// Called directly because setSelection on an unchanged position may not
						// fire the listener, which would leave info.currentKh from the previous
						// route.
						chonKhachHang(chon);
					}
				});
			}
		}.start();
	}

	private void chonKhachHang(int position)
	{
		if(khList == null || position >= khList.size())
			return;
		// Position 0 gives kh null and id "", so info.currentKh becomes null.
		KhachHang kh = position > 0 ? khList.get(position) : null;
		String id = kh == null ? "" : kh.getMaKh();
		// Clears the nearest coordinates only when the flag is set and the customer really
		// changes.
		if(!id.equals(info.khId) && resetNearestLatLon)
		{
			info.nearest_lat = "";
			info.nearest_lon = "";
			resetNearestLatLon = false;
		}
		info.currentKh = kh;
		info.khId = id;
		khId = id;
		khachhangLsId = kh == null ? "" : kh.getTenKh();
		sdtLs = kh == null ? "" : kh.getSodienthoai();
	}

	private void taoMenu()
	{
		// Each menuLine becomes one row of two equal-weight buttons.
		menuLayout.removeAllViews();
		if(LoginActivity.menuList == null)
			return;
		for(LoginActivity.menuLine line : LoginActivity.menuList)
		{
			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.addView(taoNut(line.menu1), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			row.addView(taoNut(line.menu2), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			menuLayout.addView(row);
		}
	}

	private Button taoNut(final String ten)
	{
		Button btn = new Button(this);
		btn.setText(ten);
		// INVISIBLE, not GONE, so an empty slot still takes its half of the row.
		if(ten == null || ten.length() == 0)
			btn.setVisibility(View.INVISIBLE);
		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				chonMenu(ten);
			}
		});
		return btn;
	}

	private Intent manHinh(Class<?> c)
	{
		// RootActivity.onCreate of the opened screen reads this "info" extra.
		Intent intent = new Intent(this, c);
		intent.putExtra("info", info);
		return intent;
	}

	private Location viTri()
	{
		// Prefers the GPS fix and falls back to the network fix. On null the user is told, and
		// every caller returns.
		Location loc = LoginActivity.gpsLocation != null ? LoginActivity.gpsLocation : LoginActivity.networkLocation;
		if(loc == null)
			ThongBao("Chưa xác định được vị trí hiện tại, vui lòng bật GPS!");
		return loc;
	}

	private boolean daChonKhachHang()
	{
		if(info.currentKh == null)
			ThongBao("Vui lòng chọn khách hàng!");
		return info.currentKh != null;
	}

	/**
	 * The progress dialog is opened on the UI thread, and closed there through the handler once
	 * the task has returned its message.
	 */
	private void chayNen(final TacVu tacVu)
	{
		showDialog("Thông báo", "Đang xử lý...");
		new Thread()
		{
			public void run()
			{
				final String kq = tacVu.chay();
				handler.post(new Runnable()
				{
					public void run()
					{
						closeDialog();
						ThongBao(kq);
					}
				});
			}
		}.start();
	}

	// Tải danh sách ở luồng nền rồi cho chọn một mục
	private void chonTuDanhSach(final String tieuDe, final TacVu tai, final List<?> list, final List<String> ten, final Runnable moManHinh)
	{
		// The load task must fill list and ten at matching indexes, and its return value is
		// ignored. The item picked is stored in chon before moManHinh runs and casts it.
		showDialog("Thông báo", "Đang tải...");
		new Thread()
		{
			public void run()
			{
				tai.chay();
				handler.post(new Runnable()
				{
					public void run()
					{
						closeDialog();
						if(ten.size() == 0)
						{
							ThongBao("Không có dữ liệu!");
							return;
						}
						new AlertDialog.Builder(MainActivity.this).setTitle(tieuDe)
							.setSingleChoiceItems(ten.toArray(new String[0]), -1, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
									chon = list.get(which);
									moManHinh.run();
								}
							}).setNegativeButton("Đóng", null).show();
					}
				});
			}
		}.start();
	}

	/**
	 * Last item picked in chonTuDanhSach, read by the moManHinh Runnables.
	 */
	private Object chon = null;

	private void chonMenu(String ten)
	{
		final Location loc;
		// Cases match the server's menu text exactly; an unknown text does nothing.
		switch(ten)
		{
			case "Viếng thăm":
				// Short-circuit: the location is only checked once a customer is chosen, and loc
				// is assigned before the task captures it.
				if(!daChonKhachHang() || (loc = viTri()) == null)
					return;
				chayNen(new TacVu()
				{
					public String chay()
					{
						return new DaiDienKinhDoanh(info.ddkdId, info.khId, "" + loc.getLatitude(), "" + loc.getLongitude(), loc.getProvider()).ViengThamKhachHang(info);
					}
				});
				break;
			case "Rời khỏi":
				if(!daChonKhachHang() || (loc = viTri()) == null)
					return;
				chayNen(new TacVu()
				{
					public String chay()
					{
						// Unlike Viếng thăm, the coordinates go to the method call while the
						// constructor gets empty strings.
						return new DaiDienKinhDoanh(info.ddkdId, info.khId, "", "", "").RoiKhoiCuaHang(info, "" + loc.getLatitude(), "" + loc.getLongitude(), loc.getProvider());
					}
				});
				break;
			case "Xác định tọa độ":
				if(!daChonKhachHang() || (loc = viTri()) == null)
					return;
				chayNen(new TacVu()
				{
					public String chay()
					{
						String kq = new DaiDienKinhDoanh(info.ddkdId, info.khId, "" + loc.getLatitude(), "" + loc.getLongitude(), loc.getProvider()).XacDinhToaDoKhachHang(info);
						// nạp lại khách hàng của tuyến để khách hàng đang chọn có tọa độ mới
						if(kq.equals("Cập nhật vị trí thành công!"))
							loadKhachHang();
						return kq;
					}
				});
				break;
			case "Bản đồ":
				if(!daChonKhachHang())
					return;
				Intent map = manHinh(ToadoKHMapActivity.class);
				map.putExtra("khId", info.khId);
				map.putExtra("ddkdId", info.ddkdId);
				map.putExtra("nppId", info.nppId);
				map.putExtra("diachi", info.currentKh.getDiachi());
				startActivity(map);
				break;
			case "Chỉ đường":
				if(!daChonKhachHang() || (loc = viTri()) == null)
					return;
				Intent duong = manHinh(viewmap.class);
				duong.putExtra("vitricuaDdkd", loc.getLatitude() + "," + loc.getLongitude());
				// Customer position passed as "lat,lon" from currentKh.lat and currentKh.lon.
				duong.putExtra("vitricuaKh", info.currentKh.lat + "," + info.currentKh.lon);
				startActivity(duong);
				break;
			case "Nhập đơn hàng":
				if(!daChonKhachHang())
					return;
				// Resets the order screen's static lists and flags so a new order does not carry
				// over the previous order's products or promotions.
				NhapDonHangActivity.dh_spList = new ArrayList<SanPham>();
				NhapDonHangActivity.ctkmList = new ArrayList<Ctkhuyenmai>();
				NhapDonHangActivity.isNew = true;
				NhapDonHangActivity.apKmF = false;
				Intent dh = manHinh(NhapDonHangActivity.class);
				dh.putExtra("NgayDonHang", new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
				dh.putExtra("khId", info.khId);
				dh.putExtra("ChietKhau", "0");
				dh.putExtra("dhId", "");
				dh.putExtra("capnhat", "1");
				startActivity(dh);
				break;
			case "Đơn hàng":
				startActivity(manHinh(DonHangListActivity.class));
				break;
			case "Tồn kho":
				if(!daChonKhachHang())
					return;
				NhapTonKhoActivity.isNew = true;
				startActivity(manHinh(NhapTonKhoActivity.class).putExtra("khId", info.khId));
				break;
			case "Lịch sử mua hàng":
				if(daChonKhachHang())
					startActivity(manHinh(LichSuMuaHangActivity.class));
				break;
			case "Audit độ phủ":
				StringBuilder autoKh = new StringBuilder();
				// Skips the index-0 entry. For example, customers A (K1) and B (K2) give "A [ K1
				// ];B [ K2 ]".
				for(int i = 1; khList != null && i < khList.size(); i++)
					autoKh.append(i > 1 ? ";" : "").append(khList.get(i).getTenKh() + " [ " + khList.get(i).getMaKh() + " ]");
				startActivity(manHinh(AuditDoPhuActivity.class).putExtra("autoKh", autoKh.toString()));
				break;
			case "Khảo sát":
				final List<KhaoSat> ksList = new ArrayList<KhaoSat>();
				final List<String> ksTen = new ArrayList<String>();
				chonTuDanhSach(ten, new TacVu()
				{
					public String chay()
					{
						ksList.addAll(new KhaoSat().getList(info));
						for(KhaoSat ks : ksList)
							ksTen.add(ks.getTieude());
						return "";
					}
				}, ksList, ksTen, new Runnable()
				{
					public void run()
					{
						KhaoSatActivity.khaosat = (KhaoSat) chon;
						startActivity(manHinh(KhaoSatActivity.class));
					}
				});
				break;
			case "Thông báo":
				final List<ThongBao> tbList = new ArrayList<ThongBao>();
				final List<String> tbTen = new ArrayList<String>();
				chonTuDanhSach(ten, new TacVu()
				{
					public String chay()
					{
						tbList.addAll(new ThongBao().getList(info));
						for(ThongBao tb : tbList)
							tbTen.add(tb.getTieude());
						return "";
					}
				}, tbList, tbTen, new Runnable()
				{
					public void run()
					{
						ThongBaoActivity.thongbao = (ThongBao) chon;
						startActivity(manHinh(ThongBaoActivity.class));
					}
				});
				break;
			case "TVC":
				final List<Video> vdList = new ArrayList<Video>();
				final List<String> vdTen = new ArrayList<String>();
				chonTuDanhSach(ten, new TacVu()
				{
					public String chay()
					{
						vdList.addAll(Video.getList(info));
						for(Video vd : vdList)
							vdTen.add(vd.tuade);
						return "";
					}
				}, vdList, vdTen, new Runnable()
				{
					public void run()
					{
						TVCActivity.video = (Video) chon;
						startActivity(manHinh(TVCActivity.class));
					}
				});
				break;
			case "Tạo mới khách hàng":
				// An empty khId opens the screen for a new customer; "Sửa khách hàng" passes the
				// chosen customer's id instead.
				startActivity(manHinh(TaoMoiKhActivity.class).putExtra("khId", ""));
				break;
			case "Sửa khách hàng":
				if(daChonKhachHang())
					startActivity(manHinh(TaoMoiKhActivity.class).putExtra("khId", info.khId));
				break;
			case "Cập nhật khách hàng":
				// The route reaches that screen through its static field, not the Intent.
				CapNhatKhachHangActivity.tbhId = tbhCurrentId;
				startActivity(manHinh(CapNhatKhachHangActivity.class));
				break;
			case "Cập nhật tuyến":
				if(daChonKhachHang())
					startActivity(manHinh(CapNhatTbhActivity.class).putExtra("khId", info.khId));
				break;
			case "Chương trình khuyến mãi":
				startActivity(manHinh(CtkmActivity.class));
				break;
			case "Đăng ký trưng bày":
				startActivity(manHinh(DangKyTBKMActivity.class));
				break;
			case "Doanh số trong ngày":
				startActivity(manHinh(BaoCaoDoanhSoTrongNgayActivity.class));
				break;
			case "Chi tiết đơn hàng":
				startActivity(manHinh(BaoCaoChiTietDonHangActivity.class));
				break;
			case "Doanh số theo tuyến":
				startActivity(manHinh(DoanhSoTuyenActivity.class));
				break;
			case "Thực đạt & chỉ tiêu":
				startActivity(manHinh(KpiVifonActivity.class));
				break;
			case "Nghỉ trưa":
				chayNen(new TacVu()
				{
					public String chay()
					{
						// Shows only element 1 of the returned array, the message.
						return info.ddkd.NghiTrua_BatDau(info)[1];
					}
				});
				break;
			case "Kết thúc nghỉ trưa":
				chayNen(new TacVu()
				{
					public String chay()
					{
						return info.ddkd.NghiTrua_KetThuc(info)[1];
					}
				});
				break;
			case "Viếng thăm NPP":
				if((loc = viTri()) == null)
					return;
				chayNen(new TacVu()
				{
					public String chay()
					{
						return info.npp.ViengTham(info, "" + loc.getLatitude(), "" + loc.getLongitude(), "0");
					}
				});
				break;
			case "Rời khỏi NPP":
				if((loc = viTri()) == null)
					return;
				chayNen(new TacVu()
				{
					public String chay()
					{
						return info.npp.RoiKhoi(info, "" + loc.getLatitude(), "" + loc.getLongitude(), "0");
					}
				});
				break;
			case "Tọa độ NPP":
				if((loc = viTri()) == null)
					return;
				chayNen(new TacVu()
				{
					public String chay()
					{
						return info.npp.XacDinhToaDo(info, "" + loc.getLatitude(), "" + loc.getLongitude(), "0");
					}
				});
				break;
			case "Đổi mật khẩu":
				startActivity(manHinh(ThayDoiMatKhauActivity.class));
				break;
			case "Cấu hình":
				startActivity(manHinh(SettingActivity.class));
				break;
			case "Nhật ký đồng bộ":
				startActivity(manHinh(NhatKyDongBoActivity.class));
				break;
		}
	}

	private void DongBo()
	{
		// The flag is shared with LoginActivity and is checked and set on the UI thread, so a
		// second tap is ignored while a sync runs.
		if(LoginActivity.dangDongBoXuong)
			return;
		LoginActivity.dangDongBoXuong = true;
		btnSync.setText("...");
		new Thread()
		{
			public void run()
			{
				// Uploads local data first, then downloads.
				ODBH.DongBoLen(MainActivity.this, info, true);
				ODBH.DongBoXuong(MainActivity.this, info);
				handler.post(new Runnable()
				{
					public void run()
					{
						Toast.makeText(MainActivity.this, "Đồng bộ dữ liệu xong!", Toast.LENGTH_LONG).show();
						btnSync.setText("");
						btnSync.setBackgroundResource(R.drawable.syncdone);
						// The flag is cleared only after both steps have returned.
						LoginActivity.dangDongBoXuong = false;
					}
				});
			}
		}.start();
	}
}
