/*
 * Tests Recharge's voucher scanner and recharge call under Robolectric with native graphics, so a
 * voucher drawn into a Bitmap can be encoded to JPEG and handed over as the camera's picture. The
 * Picture shadow replaces the camera: held makes open fail, and takePicture records the camera in
 * taken and posts picture to the main looper, so the callback runs only when a test idles the
 * looper. The SurfaceView's callbacks are fired by hand. held is reset before each test, and
 * voucher() sets picture before a scan.
 */
package app.ralreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * NATIVE mode makes Canvas really draw the text and Bitmap.compress produce a decodable JPEG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RechargeTest.Picture.class)
public class RechargeTest {
	static byte[] picture;
	static Camera taken;
	static boolean held;

	// The device's back camera: open fails while another app holds it; takePicture needs a running
	// preview, stops it and hands over the picture later.
	@Implements(Camera.class)
	public static class Picture extends ShadowCamera {
		@RealObject
		private Camera camera;

		@Implementation
		protected static Camera open(){
			// Throws as a busy camera does, so Recharge has to carry on without one.
			if(held)
				throw new RuntimeException("Fail to connect to camera service");
			return ShadowCamera.open();
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg){
			if(!isPreviewing())
				throw new RuntimeException("takePicture failed");
			// The preview is stopped so a test can later assert that Recharge restarted it;
			// posting the callback lets a second tap arrive before the picture is delivered.
			taken = camera;
			camera.stopPreview();
			new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(picture, camera));
		}
	}

	@Before
	public void camera(){
		held = false;
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Orientation 90 says the sensor image lies a quarter turn from upright, matching how
		// voucher() lays out the picture.
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
	}

	private static void grant(String... permissions){
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	// A voucher photographed by a back camera turned 90 degrees: the text lies in the marked box once
	// the picture is turned upright.
	private static void voucher(String text){
		Bitmap upright = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(upright);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(48);
		// Size 48 at baseline (70, 120) places the text near the top left of the 600 by 800
		// upright page.
		canvas.drawText(text, 70, 120, paint);
		Matrix sideways = new Matrix();
		// Rotating by -90 through createBitmap gives an 800 by 600 sideways picture that needs a
		// 90 degree turn to read again.
		sideways.postRotate(-90);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(upright, 0, 0, 600, 800, sideways, true).compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
		picture = jpeg.toByteArray();
	}

	private static ShadowSurfaceView.FakeSurfaceHolder holder(ActivityController<Recharge> recharge){
		return shadowOf(Views.first(recharge.get().getWindow().getDecorView(), SurfaceView.class)).getFakeSurfaceHolder();
	}

	private ActivityController<Recharge> recharge(){
		ActivityController<Recharge> recharge = Robolectric.buildActivity(Recharge.class).setup();
		ShadowSurfaceView.FakeSurfaceHolder holder = holder(recharge);
		for(SurfaceHolder.Callback callback : holder.getCallbacks()){
			callback.surfaceCreated(holder);
			// Reports a 320 by 470 surface for the preview.
			callback.surfaceChanged(holder, 0, 320, 470);
		}
		return recharge;
	}

	// The code and number fields.
	private static List<EditText> fields(ActivityController<Recharge> recharge){
		return Views.all(recharge.get().getWindow().getDecorView(), EditText.class);
	}

	private String scan(String text, int taps){
		grant(Manifest.permission.CAMERA);
		voucher(text);
		ActivityController<Recharge> recharge = recharge();
		for(int i = 0; i < taps; i++)
			Views.click(recharge.get().getWindow().getDecorView(), "SCAN VOUCHER");
		// Idling runs the posted picture callback, so reading happens here, after every tap.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(taken).isPreviewing());
		// Field 1 is the voucher number; field 0 is the code.
		return fields(recharge).get(1).getText().toString();
	}

	@Test
	public void scanPutsTheLongDigitRunInTheNumberField(){
		// The three groups are expected to join into one 12-digit run.
		assertEquals("123456789012", scan("1234 5678 9012", 1));
	}

	@Test
	public void scanOfEightDigitsLeavesTheField(){
		// Eight digits must leave the number field at its starting text.
		assertEquals("000 0000 000", scan("1234 5678", 1));
	}

	// A second tap while the first picture is still being taken is let go.
	@Test
	public void scanTappedTwiceReadsTheVoucherOnce(){
		assertEquals("123456789012", scan("1234 5678 9012", 2));
	}

	// Another app holds the camera: the scanner stays open without it, and a scan takes no picture.
	@Test
	public void scannerStaysOpenWhenTheCameraIsHeld(){
		held = true;
		grant(Manifest.permission.CAMERA);
		ActivityController<Recharge> recharge = recharge();
		Views.click(recharge.get().getWindow().getDecorView(), "SCAN VOUCHER");
		// The surface is torn down by hand with no camera open, which must not crash.
		holder(recharge).getCallbacks().iterator().next().surfaceDestroyed(holder(recharge));
		assertEquals("000 0000 000", fields(recharge).get(1).getText().toString());
	}

	@Test
	public void rechargeCachesTheCodeAndCalls(){
		grant(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);
		ActivityController<Recharge> recharge = recharge();
		// The code field starts at 104; after RECHARGE the call dials *121*123456789012 with # as
		// %23, and a new Recharge shows 121 again from the cache.
		assertEquals("104", fields(recharge).get(0).getText().toString());
		fields(recharge).get(0).setText("121");
		fields(recharge).get(1).setText("123456789012");
		Views.click(recharge.get().getWindow().getDecorView(), "RECHARGE");
		Intent call = shadowOf(recharge.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:*121*123456789012%23", call.getData().toString());
		assertEquals("121", fields(recharge()).get(0).getText().toString());
	}

	@Test
	public void rechargeAsksForCallPhoneWhenNotGranted(){
		grant(Manifest.permission.CAMERA);
		ActivityController<Recharge> recharge = recharge();
		Views.click(recharge.get().getWindow().getDecorView(), "RECHARGE");
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(recharge.get()).getLastRequestedPermission().requestedPermissions[0]);
		assertNotEquals(Intent.ACTION_CALL, shadowOf(recharge.get()).getNextStartedActivity().getAction());
	}

	@Test
	public void cameraPermissionIsAskedForAndAGrantRecreates(){
		ActivityController<Recharge> controller = Robolectric.buildActivity(Recharge.class).setup();
		Recharge recharge = controller.get();
		// Without the camera grant Recharge asks for CAMERA with request code 1.
		assertEquals(1, shadowOf(recharge).getLastRequestedPermission().requestCode);
		assertEquals(Manifest.permission.CAMERA, shadowOf(recharge).getLastRequestedPermission().requestedPermissions[0]);
		recharge.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
		// Idling lets the recreation run, after which the controller holds a new activity; a
		// denial instead finishes it.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotEquals(recharge, controller.get());
		recharge = controller.get();
		recharge.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
		assertTrue(recharge.isFinishing());
	}

	@Test
	public void exitScannerLeaves(){
		Recharge recharge = Robolectric.buildActivity(Recharge.class).setup().get();
		Views.click(recharge.getWindow().getDecorView(), "EXIT SCANNER");
		assertTrue(recharge.isFinishing());
	}
}
