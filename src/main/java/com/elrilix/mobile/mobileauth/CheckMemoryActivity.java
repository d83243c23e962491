/*
 * Builds a screen in code with a host:port field, a button and a result label. Pressing the button
 * starts a worker thread that posts a SOAP envelope carrying a freshly generated authentication
 * token to the address typed in the field. The response body, or the exception message on failure,
 * is then written to the label. The label update is sent back to the UI thread through showResult.
 */
package com.elrilix.mobile.mobileauth;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CheckMemoryActivity extends ActionBarActivity {

   /**
    * Both views are created in initForm and later read or written from the worker thread, so
    * onCreate must have run before any click.
    */
   EditText etTextToTest;
   TextView tvResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrollView sv = new ScrollView(this); //to hold more contents
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);

		initForm(ll);

		//add linear layout in scroll view
		sv.addView(ll);
		setContentView(sv);
	}


	private void initForm(LinearLayout ll)
	{
		TextView tvId = new TextView(this);
		tvId.setText("Enter text to test:");

		etTextToTest = new EditText(this);
		etTextToTest.setText("203.0.113.10:9764");

		Button btnTest = new Button(this);
		btnTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The request goes over the network, so it runs off the main thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Token-generation errors are thrown before the HTTP try block in
							// askSoapServer, so they are only printed here and the label keeps its
							// old text.
							askSoapServer();
						} catch (GenericErrorException e) {
							e.printStackTrace();
						} catch (CryptoException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});
		tvResult = new TextView(this);
		tvResult.setText("Result: ");

		ll.addView(tvId);
		ll.addView(etTextToTest);
		ll.addView(btnTest);
		ll.addView(tvResult);

	}

	/**
	 * Sends a SOAP authentication request to the server entered in the text field
	 * and shows the response.
	 */
	private void askSoapServer() throws GenericErrorException, CryptoException
	{
		String soapServer = "http://" + etTextToTest.getText() + "/soap/";
		String szAuthToken = CryptoManager.generateSoapXmlAuthenticationToken(MobileAuthContext.GetMobileAuthContext());
		// The token is concatenated into the XmlRequest element without any XML escaping.
		String s = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><wgws:GenericCommand  xmlns:wgws=\"urn:wg-ws\"><wgws:WGSession xsi:type=\"xsd:int\">1</wgws:WGSession><wgws:RequestType xsi:type=\"xsd:int\">1</wgws:RequestType><wgws:XmlRequest xsi:type=\"xsd:string\"><SoapXmlRequest><AuthenticationToken>" + szAuthToken + "</AuthenticationToken></SoapXmlRequest></wgws:XmlRequest></wgws:GenericCommand></soap:Body></soap:Envelope>";

		String xml = "" + s;

		HttpPost httpPost = new HttpPost(soapServer);
		try {
			StringEntity entity = new StringEntity(xml, "UTF-8");
			httpPost.setHeader("Content-Type", "text/xml;charset=UTF-8");
			httpPost.setEntity(entity);

			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpPost);

			//Read the response
			String response_string = EntityUtils.toString(response.getEntity());

			CommonTools.Log(Log.INFO, response_string);
			showResult(response_string);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any HTTP or I/O failure replaces the label text with the exception message, which
			// can be null.
			showResult(e.getMessage());
		}
	}

	private void showResult(final String _text)
	{
		// Views may only be changed on the UI thread, and this method is called from the worker
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tvResult.setText(_text);
			}
		});
	}

}
