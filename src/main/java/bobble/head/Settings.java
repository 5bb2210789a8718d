/*
 * Shows layout jj with a web view of a bundled HTML asset; its button starts the
 * "com.android.realsettings" intent action.
 */
package bobble.head;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public class Settings extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jj);

		// Add a listener to your button
		View someButton = findViewById(R.id.button1);
		someButton.setOnClickListener(this);

		WebView wv = (WebView) findViewById(R.id.webView);
		// JavaScript is enabled only after the load is requested.
		wv.loadUrl("file:///android_asset/ad.html");
		wv.getSettings().setJavaScriptEnabled(true);
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent("com.android.realsettings", null);
		startActivity(i);
	}
}
