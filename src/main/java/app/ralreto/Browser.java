package app.ralreto;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import app.hyperbox.Engine;

/**
 * Dials the service code of its CODE extra as USSD and hosts the session: USSD mirrors the phone's
 * dialog into ussd, and leaving the screen dismisses that dialog.
 */
public class Browser extends Activity {
	// The screen's body while it is open, else null.
	public static Engine.Widget.Layout ussd;

	@Override
	public void onCreate(Bundle bundle){
		// Initialize.
			super.onCreate(bundle);

		// Request fonts.
			Engine.Resource.Font(this, "roboto.ttf");

		// Request layout.
			ussd = Engine.Widget.Layout.with(this)
			.orientation(Engine.Widget.Align.VERTICAL)
			.back(Color.WHITE)
			.body(Engine.Widget.Size.params(Engine.Widget.Size.FILL, Engine.Widget.Size.FILL));

		// Request progress until the dialog arrives.
			Engine.Widget.Progress.with(this)
			.color(Color.DKGRAY)
			.large()
			.into(Engine.Widget.Layout.with(this).align(Engine.Widget.Align.CENTER).into(ussd, -1, -1));

		// Request permission.
			Engine.App.Permission permission = Engine.App.Permission.with(this);

		// Apply call, '#' encoded.
			if(permission.check(Manifest.permission.CALL_PHONE)){
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(getIntent().getStringExtra("CODE")))));
			}

		// Request call permission.
			permission.apply();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();

		// Dismiss dialog.
			USSD.exit();
			ussd = null;
	}
}
