package geso;

import java.io.IOException;
import java.util.List;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Máy không có dịch vụ tìm địa chỉ (Geocoder): tìm theo tên báo lỗi ngay như máy thật, thay vì chờ
 * hết giờ trên luồng chính như Robolectric (API 35) khi không có dịch vụ nào trả lời.
 */
@Implements(Geocoder.class)
public class GeocoderKhongDichVu
{
	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException
	{
		throw new IOException("Service not Available");
	}
}
