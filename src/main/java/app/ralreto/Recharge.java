/*
 * Builds a screen with a full-screen camera preview, a white frame marking a scan band, and a form
 * below it that holds a dial code and a number between fixed "*", "*" and "#" labels. Tapping scan
 * takes a still picture, turns it by the angle Settings returns, crops the band the frame
 * outlines, runs text recognition and writes qualifying digit runs into the number field. Recharge
 * saves the code under "recharge" and, when call permission is held, dials the assembled string.
 * The camera field is opened and released by the surface callbacks and read by the scan click and
 * Settings, which must run only while it is open. A permission result with request code 1 and a
 * grant recreates the activity; any other result finishes it.
 */
package app.ralreto;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import app.hyperbox.Engine;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class Recharge extends Activity {
	/**
	 * Opened in surfaceCreated and set back to null in surfaceDestroyed. It also stays null when
	 * the open throws or camera permission was missing, which the scan click and surfaceChanged
	 * check for.
	 */
	private Camera camera;
	/**
	 * Built in onCreate and released in onDestroy. When it is not operational, onCreate returns
	 * early, so the scan button, the recharge button and the camera callback are never set up.
	 */
	private TextRecognizer recognizer;
	@Override
	public void onCreate(Bundle bundle){
		// Initialize.
			super.onCreate(bundle);

		// Request fonts.
			Engine.Resource.Font(this, "roboto.ttf");

		// Request view.
			Engine.Widget.Relative view = Engine.Widget.Relative.with(this)
			.back(Color.WHITE)
			.body(Engine.Widget.Size.params(Engine.Widget.Size.FILL, Engine.Widget.Size.FILL));

		// Request cache.
			final Engine.Utility.Cache cache = Engine.Utility.Cache.with(this).name("recharge");

		// Request scanner.
			recognizer = new TextRecognizer.Builder(this).build();

		// Request permission.
			final Engine.App.Permission permission = Engine.App.Permission.with(this);

		// CAMERA - Define preview.
			final SurfaceView preview = new SurfaceView(this);
			// The preview is added first, so the layouts added to the same view afterwards draw
			// over it.
			view.add(preview, Engine.Widget.Size.FILL, Engine.Widget.Size.FILL);

		// CAMERA - Define width and height.
			final int dx = Engine.Widget.Size.width()/12;
			// These fractions size the drawn frame. For example, 1080x1920 gives dx 90 and dy 120.
			// The picture crop in onPictureTaken uses the same twelfth and sixteenth of the
			// rotated bitmap.
			final int dy = Engine.Widget.Size.height()/16;

		// CAMERA - Request layout.
			Engine.Widget.Layout layout = Engine.Widget.Layout.with(this).orientation(Engine.Widget.Align.VERTICAL)
			.back(Color.TRANSPARENT)
			.into(view, Engine.Widget.Size.FILL, Engine.Widget.Size.FILL);

		// CAMERA - Request layout advance.
			Engine.Widget.Layout marker = new Engine.Widget.Layout(this){
				@Override
				public void onDraw(Canvas c){
					// The frame runs from dx to the canvas width minus dx across, and from dy to
					// 3*dy down. On a 1080-wide canvas with dx 90, w is 900 and the right edge is
					// at 990.
					int left = dx;
					int top = dy;
					int w = c.getWidth() - dx*2;
					int h = dy*2;

					Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
					Path path = new Path();

					p.setStrokeWidth(4);
					p.setColor(Color.WHITE);
					p.setStyle(Paint.Style.STROKE);

				// Scan area frame.
					path.moveTo(left - 2, top);
					path.lineTo(left + w, top);
					path.lineTo(left + w, top + h);
					path.lineTo(left, top + h);
					// Ending 2 px above the top edge, like the start 2 px left of it, covers half
					// of the 4 px stroke so the top-left corner closes.
					path.lineTo(left, top - 2);
					c.drawPath(path, p);
				}
			}.back(Color.TRANSPARENT);

		// CAMERA - Add layout.
			layout.add(marker, Engine.Widget.Size.FILL, dy*2 + dy*2);

		// CONTROL - Request layout.
			layout = Engine.Widget.Layout.with(this).orientation(Engine.Widget.Align.VERTICAL)
			.align(Engine.Widget.Align.TOP | Engine.Widget.Align.CENTER)
			.back(Color.WHITE)
			.into(layout, -1, -1);

		// CONTROL - Request layout.
			Engine.Widget.Layout.with(this).back(Color.DKGRAY)
			.into(layout, -1, 2);

		// CONTROL - Request layout.
			final Engine.Widget.Layout code = Engine.Widget.Layout.with(this).orientation(0)
			.align(Engine.Widget.Align.TOP | Engine.Widget.Align.CENTER)
			.back(Color.WHITE)
			.into(layout, -1, -2)
			.margins(20, 20, 20, 10);

			// The row reads * code * number # in the same order the recharge button dials it. The
			// code input shows the cached "code" value, or "104" when none is stored.
			Engine.Widget.Text.with(this)
			.font(Engine.Widget.Type.BOLD)
			.color(0xff222222)
			.padding(4, 4, 4, 4)
			.value("*")
			.into(code, -2, -2);

		// CONTROL - Request input.
			final Engine.Widget.Input input = Engine.Widget.Input.with(this)
			.font(Engine.Widget.Type.BOLD)
			.color(0xff222222)
			.back(Color.TRANSPARENT)
			.padding(4, 4, 4, 4)
			.value(Engine.Utility.Not.empty(cache.get("code")) ? cache.get("code") : "104")
			.into(code, -2, -2);

			Engine.Widget.Text.with(this)
			.font(Engine.Widget.Type.BOLD)
			.color(0xff222222)
			.padding(4, 4, 4, 4)
			.value("*")
			.into(code, -2, -2);

		// CONTROL - Request input.
			final Engine.Widget.Input number = Engine.Widget.Input.with(this)
			.font(Engine.Widget.Type.BOLD)
			.color(0xff222222)
			.back(Color.TRANSPARENT)
			.padding(4, 4, 4, 4)
			.value("000 0000 000")
			.into(code, -2, -2);

			Engine.Widget.Text.with(this)
			.font(Engine.Widget.Type.BOLD)
			.color(0xff222222)
			.value("#")
			.padding(4, 4, 4, 4)
			.into(code, -2, -2);

		// CONTROL - Request layout.
			final Engine.Widget.Layout actions = Engine.Widget.Layout.with(this).orientation(Engine.Widget.Align.VERTICAL)
			.align(Engine.Widget.Align.TOP | Engine.Widget.Align.CENTER)
			.back(Color.WHITE)
			.into(layout, -1, 0)
			.weight(1);

		// CONTROL - Space.
			final Engine.Widget.Layout space = Engine.Widget.Layout.with(this).orientation(Engine.Widget.Align.VERTICAL)
			.back(Color.WHITE)
			.into(layout, -1, -2);

		// CONTROL - Request button.
			Engine.Widget.Button.with(this)
			.back(Engine.Widget.Gradient.create().corner(2).color(0xffd33b3e))
			.color(Color.WHITE)
			.size(16)
			.value("EXIT SCANNER")
			.padding(8, 8, 8, 8)
			.into(space, -1, -2)
			.margins(20, 16, 20, 20)
			.clicked(new Engine.On.Click(){
				@Override
				public void onClick(View view){
					// Exiting is the same as pressing back.
					onBackPressed();
				}
			});

			// Returning here leaves the screen with only the exit button. No scan or recharge
			// button is added, and the camera is neither requested nor opened.
			if(!recognizer.isOperational()){
				return;
			}

		// CONTROL - Request button.
			Engine.Widget.Button.with(this)
			.back(Engine.Widget.Gradient.create().corner(2).color(Color.WHITE).stroke(2, 0xffd33b3e))
			.color(0xffd33b3e)
			.size(16)
			.padding(10, 10, 10, 10)
			.font(Engine.Widget.Type.BOLD)
			.value("SCAN VOUCHER")
			.into(actions, -1, -2)
			.margins(20, 10, 20, 10)

			.clicked(new Engine.On.Click(){
				@Override
				public void onClick(View view){
				// Picture callback.
					Camera.PictureCallback onPicture = new Camera.PictureCallback(){
						// Settings is called again only to get the rotation angle, and it also
						// reapplies the camera parameters and display orientation while doing so.
						@Override
						public void onPictureTaken(byte[] data, Camera camera){
						// Definitions.
							int orientation = Settings(Camera.CameraInfo.CAMERA_FACING_BACK, Engine.Widget.Size.width(), Engine.Widget.Size.height());

						// Decode picture.
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inMutable = true;
							Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length, options);

						// Define rotation.
							Matrix rotate = new Matrix();
							// Rotating by the preview's display orientation makes the still
							// picture upright in the same way the preview is shown.
							rotate.postRotate(orientation);
							Bitmap rotated = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), rotate, true);

						// Crop to scan area.
							int x = rotated.getWidth()/12;
							int y = rotated.getHeight()/16;
							int width = rotated.getWidth() - x*2;
							int height = y*2;
							final Bitmap cropped = Bitmap.createBitmap(rotated, x, y, width, height);

						// Recognize text.
							Frame frame = new Frame.Builder().setBitmap(cropped).build();
							// Each detected block is an entry in the SparseArray. An empty result
							// leaves the number field unchanged.
							final SparseArray<TextBlock> items = recognizer.detect(frame);

						// Scanner if succeeded.
							if(items.size() != 0){
								// Each block is stripped to its digits and kept only if more than
								// 8 remain, so a later qualifying block overwrites an earlier one.
								// For example, "PIN 1234-5678-9012" becomes "123456789012" and is
								// kept, while "No. 12345" gives 5 digits and is ignored.
								number.post(new Runnable(){
									@Override
									public void run(){
									// Display scanned text.
										for(int i = 0; i < items.size(); i++){
										// Get current item value.
											TextBlock block = items.valueAt(i);

										// Replace non digits.
											String scanned = block.getValue().replaceAll("[\\D]", "");

										// Keep only results longer than 8 digits.
											if(scanned.length() > 8){
											// Provide text.
												number.value(scanned);
											}
										}
									}
								});
							}

						// Restart preview.
							try{
								// Taking a picture stops the preview, so it is started again here
								// for the next scan.
								camera.startPreview();
							}catch(Exception error){
								error.printStackTrace();
							}

						// Notify done.
							Engine.Widget.Report.with(Recharge.this).value("Done");
						}
					};

				// Without an open camera there is nothing to scan.
					if(camera == null){
						// The camera is null when the open failed or after the surface was
						// destroyed.
						return;
					}

				// Notify scanning.
					Engine.Widget.Report.with(Recharge.this).value("Scanning...");

				// Scan a picture.
					try{
						// Only the JPEG callback is given; the shutter and raw callbacks are null.
						camera.takePicture(null, null, onPicture);
					}catch(RuntimeException error){
						// A picture is still being taken: this tap is let go.
						error.printStackTrace();
					}
				}
			});

		// CONTROL - Request button.
			Engine.Widget.Button.with(this)
			.back(Engine.Widget.Gradient.create().corner(2).color(0xffd33b3e))
			.color(Color.WHITE)
			.size(16)
			.padding(10, 10, 10, 10)
			.font(Engine.Widget.Type.BOLD)
			.value("RECHARGE")
			.into(actions, -1, -2)
			.margins(20, 10, 20, 10)
			.clicked(new Engine.On.Click(){
				// The code is saved before the permission check, so it persists even when no call
				// is placed. permission.apply is called after every tap, whether or not a call was
				// started.
				@Override
				public void onClick(View view){
				// Save first.
					cache.set("code", input.value());

				// Request permission.
					Engine.App.Permission permission = Engine.App.Permission.with(Recharge.this);

				// Apply custom call.
					if(permission.check(Manifest.permission.CALL_PHONE)){
						// With code 104 and number 1234567890, the dialled text is
						// *104*1234567890#. Uri.encode turns "#" into %23 so it is not read as a
						// URI fragment, and spaces in the default number become %20.
						Recharge.this.startActivity(new Intent(
							Intent.ACTION_CALL,
							Uri.parse("tel:" + Uri.encode("*" + input.value() + "*" + number.value() + "#"))
						));
					}

				// Request call permission.
					permission.apply();
				}
			});

		// Check permission.
			if(permission.check(Manifest.permission.CAMERA)){
			// Request camera.
				preview.getHolder().addCallback(new SurfaceHolder.Callback(){
					@Override
					public void surfaceCreated(SurfaceHolder holder){
						try{
							// Camera.open returns the first back-facing camera, or null when there
							// is none; a throw leaves camera null.
							camera = Camera.open();
						}catch(RuntimeException error){
							error.printStackTrace();
						}
					}

					@Override
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
						// Settings dereferences camera, so a failed open skips the preview. The
						// preview rotation is set before the preview starts.
						if(camera == null){
							return;
						}
						// The surface's new width and height become the requested preview size.
						Settings(Camera.CameraInfo.CAMERA_FACING_BACK, width, height);

						try{
							camera.setPreviewDisplay(holder);
							camera.startPreview();
						}catch(IOException error){
							error.printStackTrace();
						}
					}

					@Override
					public void surfaceDestroyed(SurfaceHolder holder){
						if(camera == null){
							return;
						}
						// The preview is stopped before release, and the field is nulled so later
						// clicks and surfaceChanged see the camera as closed.
						camera.stopPreview();
						camera.release();
						camera = null;
					}
				});
			}else{
			// Request camera permission.
				permission.apply();
			}
	}

	// Camera settings.
	public int Settings(int facing, int width, int height){
		// Camera setting.
			Camera.CameraInfo info = new Camera.CameraInfo();
			// The facing argument is passed as the camera id to getCameraInfo.
			Camera.getCameraInfo(facing, info);

			// Dereferences camera, so every caller needs it open.
			Camera.Parameters parameter = camera.getParameters();
			parameter.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			// Requests 2 preview frames per second.
			parameter.setPreviewFrameRate(2);

		// Camera display.
			int rotation = getWindowManager().getDefaultDisplay().getRotation();
			int degrees = 0;
			switch(rotation){
				case Surface.ROTATION_0:
					degrees = 0;
					break;
				case Surface.ROTATION_90:
					degrees = 90;
					break;
				case Surface.ROTATION_180:
					degrees = 180;
					break;
				case Surface.ROTATION_270:
					degrees = 270;
					break;
			}

			int orientation;
			// At rotation 0 or 180 the surface's sides are swapped. A 1080x1920 surface then
			// requests a 1920x1080 preview size.
			if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180){
				parameter.setPreviewSize(height, width);
			}else{
				parameter.setPreviewSize(width, height);
			}

			// Apply settings the camera supports; a refused set leaves the camera as it was.
			try{
				camera.setParameters(parameter);
			}catch(RuntimeException error){
				error.printStackTrace();
			}

		// Apply orientation.
			if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
				// Front camera: the sum is taken and then mirrored. With a sensor orientation of
				// 270 and degrees 90, (270+90)%360 is 0, and (360-0)%360 stays 0.
				orientation = (info.orientation + degrees) % 360;
				orientation = (360 - orientation) % 360;
			}else{
				// Back camera: adding 360 keeps the result non-negative. A sensor orientation of
				// 90 with degrees 270 gives (90-270+360)%360 = 180.
				orientation = (info.orientation - degrees + 360) % 360;
			}

		// Preview.
			camera.setDisplayOrientation(orientation);

		// Result.
			return orientation;
	}

	// Request permission apply.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grant){
		// Definition.
			super.onRequestPermissionsResult(requestCode, permissions, grant);

		// Notify permission.
			Engine.Widget.Report.with(this).value("Done");

		// Request if granted.
			if(requestCode == 1 && grant.length > 0 && grant[0] == PackageManager.PERMISSION_GRANTED){
			// Recreate app.
				recreate();
			}else{
			// Finish app.
				finish();
			}
	}

	/**
	 * Only the recognizer is released here; the camera is released by surfaceDestroyed.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();

		// Release scanner.
			recognizer.release();
	}
}
