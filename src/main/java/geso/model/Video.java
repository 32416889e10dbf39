/*
 * Fetches video records and video file bytes from a SOAP web service at info.url, using ksoap2
 * envelopes in .NET mode. getList calls Video_GetList and turns each returned table row into a
 * Video. getVideoContentFromServer first asks Video_GetTimes how many chunks this instance's
 * tenfile has. It then requests each chunk by index through getVideoContentFromServerString,
 * Base64-decodes it and appends it to one byte array. The static error flag is how a chunk request
 * reports failure back to that loop, so the loop clears it before starting and around each retry.
 */
package geso.model;

import android.content.Context;
import android.util.Log;

import geso.info.MainInfo;

import java.util.ArrayList;
import java.util.List;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Video extends Model {
	/**
	 * getList fills id, tuade and tenfile from the PK_SEQ, TUADE and TENFILE columns; tenfile is
	 * also the file name the instance download methods send.
	 */
	public String id = "";
	public String tuade = "";
	public String tenfile = "";
	public String code1 = null;
	public String code2 = null;

	@Override
	public String toString() {
		return "Video {id: " + id + ", tuade: " + tuade + ", tenfile: "
				+ tenfile + "}";
	}

	/**
	 * Returns an empty or partial list on any failure, never null, so callers cannot tell a failed
	 * call from an empty table.
	 */
	public static List<Video> getList(MainInfo info) {

		String METHOD = "Video_GetList";

		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping("http://tempuri.org/", METHOD, Video.class);
		sse.dotNet = true;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;

		List<Video> list = new ArrayList<Video>();
		try {
			SoapObject client = new SoapObject("http://tempuri.org/", METHOD);

			sse.setOutputSoapObject(client);
			sse.bodyOut = client;

			androidHttpTransport.call(
					"http://tempuri.org/" + METHOD, sse);
			SoapObject response = (SoapObject) sse
					.getResponse();
			// The rows are reached by position: property 1 of the result, then its property 0; any
			// other reply shape throws a cast or index error, caught below, and an empty list is
			// returned.
			response = (SoapObject) response.getProperty(1);

			response = (SoapObject) response.getProperty(0);

			int count = response.getPropertyCount();
			Log.d("Video.getList", "result count = " + count);

			for (int i = 0; i < count; i++) {
				// Each row has its own try, so a row whose cast or column lookup fails is logged
				// and skipped while later rows are still read.
				try {
					Video video = new Video();
					SoapObject tableRow = (SoapObject) response.getProperty(i);
					video.id = tableRow.getProperty("PK_SEQ").toString();
					video.tuade = tableRow.getProperty("TUADE").toString();
					video.tenfile = tableRow.getProperty("TENFILE").toString();

					list.add(video);
					Log.d("Video.getList", video.toString());
				} catch (Exception e) {
					Log.d("Video.getList",
							"Exception Message for tb[" + i + "] = "
									+ e.getMessage());
				}
			}
		} catch (Exception e) {
			Log.d("Video.getList", "Exception Message = " + e.getMessage());
		}

		return list;
	}

	public static List<Video> getList_Offline(Context context, MainInfo info) {
		List<Video> list = new ArrayList<Video>();

		return list;
	}

	/**
	 * Shared by all Video instances; getVideoContentFromServerString sets it on failure and never
	 * clears it, and getVideoContentFromServer resets it.
	 */
	static boolean error = false;

	/**
	 * Returns the server's text for chunk index of file tenfile, or the empty string with error
	 * set when the call fails.
	 */
	public static String getVideoContentFromServerString(MainInfo info,
			String tenfile, int index) {
		String result = "";
		String METHOD = "Video_GetFileContentCount";

		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping("http://tempuri.org/", METHOD, Video.class);
		sse.dotNet = true;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;

		try {
			SoapObject client = new SoapObject("http://tempuri.org/", METHOD);
			client.addProperty("filename", tenfile);
			client.addProperty("index", index);

			Log.d("Video.getVideoContent", "tenfile = " + tenfile);
			Log.d("Video.getVideoContent", "index = " + index);

			sse.setOutputSoapObject(client);
			sse.bodyOut = client;

			androidHttpTransport.call("http://tempuri.org/" + METHOD, sse);
			// A reply that is not a SoapPrimitive throws a ClassCastException here, which also
			// counts as a failure and sets error.
			SoapPrimitive response = (SoapPrimitive) sse.getResponse();
			result = response.toString();

		} catch (Exception e) {
			error = true;
			e.printStackTrace();
			Log.d("Video.getList", "Exception Message = " + e.getMessage());
		}

		return result;
	}

	/**
	 * Asks the server how many chunks this instance's tenfile has; a failed call or a non-integer
	 * reply yields 0, which makes getVideoContentFromServer return an empty array.
	 */
	public int Video_GetTimes(MainInfo info) {
		int solan = 0;
		String METHOD = "Video_GetTimes";

		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping("http://tempuri.org/", METHOD, Video.class);
		sse.dotNet = true;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;

		try {
			SoapObject client = new SoapObject("http://tempuri.org/", METHOD);
			client.addProperty("filename", tenfile);

			Log.d("Video.Video_GetTimes", "filename = " + tenfile);

			sse.setOutputSoapObject(client);
			sse.bodyOut = client;

			androidHttpTransport.call("http://tempuri.org/" + METHOD, sse);
			SoapPrimitive response = (SoapPrimitive) sse.getResponse();
			String result = response.toString();
			try {
				solan = Integer.parseInt(result);
			} catch (Exception e) {

			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Video.getList", "Exception Message = " + e.getMessage());
		}
		return solan;
	}

	public byte[] getVideoContentFromServer(MainInfo info) {
		// Cleared first so that a failure left over from an earlier download does not trigger a
		// retry on chunk 0.
		error = false;
		int count = Video_GetTimes(info);
		Log.d("Video.getVideoContent", "số lần tải = " + count);

		byte[] code = new byte[0];
		for (int i = 0; i < count; i++) {
			String chunkText = getVideoContentFromServerString(info, tenfile, i);

			Log.d("Video.getVideoContent", "code[" + i + "] = " + chunkText);
			// retry a failed chunk once, then give up
			if (error) {
				// Clearing before the retry lets the next check see only the retry's outcome; a
				// second failure discards every chunk already joined and returns an empty array.
				error = false;
				chunkText = getVideoContentFromServerString(info, tenfile, i);
				if (error) {
					error = false;
					return new byte[0];
				}
			}

			// The buffer is rebuilt for every chunk by copying the old bytes and then the new
			// ones; for example, chunks decoding to 4, 4 and 2 bytes give lengths 4, 8 and 10.
			byte[] previous = code;

			byte[] chunk = Base64.decode(chunkText);
			int newLength = previous.length + chunk.length;
			code = new byte[newLength];

			for (int j = 0; j < previous.length; j++) {
				code[j] = previous[j];
			}

			for (int j = 0; j < chunk.length; j++) {
				code[previous.length + j] = chunk[j];
			}

		}

		return code;
	}
}
