package app.ralreto;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import app.hyperbox.Engine;

/**
 * Adds or edits one service stored in the "main" cache, with the service name as key and the code
 * as value. A non-empty KEY extra selects edit mode.
 */
public class Update extends Activity {
	@Override
	public void onCreate(Bundle bundle){
		// Initialize.
			super.onCreate(bundle);

		// Request fonts.
			Engine.Resource.Font(this, "roboto.ttf");

		// Request cache.
			final Engine.Utility.Cache cache = Engine.Utility.Cache.with(this).name("main");

		// Request data key.
			final String key = Engine.Utility.Not.empty(getIntent().getExtras()) ? getIntent().getExtras().getString("KEY") : null;

		// Request layout.
			Engine.Widget.Layout layout = Engine.Widget.Layout.with(this)
			.orientation(Engine.Widget.Align.VERTICAL)
			.back(Color.WHITE)
			.body(Engine.Widget.Size.params(Engine.Widget.Size.FILL, Engine.Widget.Size.FILL));

		// Request tool.
			Engine.Widget.Tool.with(this)
			.back(0xffd33b3e)
			.icon(R.drawable.back)
			.title(Engine.Utility.Not.empty(key) ? "Update Service" : "Add Service")
			.size(20)
			.font(Engine.Widget.Type.BOLD)
			.into(layout, -1, -2)
			.navigated(new Engine.On.Click(){
				@Override
				public void onClick(View view){
					onBackPressed();
				}
			});

		// Edit existing service or add a new one.
			if(Engine.Utility.Not.empty(key)){
			// Request name label.
				Engine.Widget.Text.with(this)
				.color(Color.BLACK)
				.size(16)
				.font(Engine.Widget.Type.BOLD)
				.value(key)
				.padding(4, 4, 4, 4)
				.into(layout, -1, -2)
				.margins(20, 20, 20, 10);

			// Request input code.
				final Engine.Widget.Input code = Engine.Widget.Input.with(this)
				.back(Engine.Widget.Gradient.create().corner(2).color(Color.WHITE).stroke(2, Color.DKGRAY))
				.color(0xff222222)
				.type(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE)
				.size(16)
				.align(Engine.Widget.Align.LEFT)
				.padding(16, 16, 16, 16)
				.hintcolor(0xff222222)
				.hint("Service Code")
				.value(cache.get(key))
				.into(layout, -1, -2)
				.margins(20, 10, 20, 10);

			// Request button update.
				// Update rewrites the code under the same key. The name is shown only as a label,
				// so a rename takes a delete and an add.
				Engine.Widget.Button.with(this)
				.back(Engine.Widget.Gradient.create().corner(2).color(0xffd33b3e))
				.color(Color.WHITE)
				.size(16)
				.padding(10, 10, 10, 10)
				.font(Engine.Widget.Type.BOLD)
				.value("UPDATE")
				.into(layout, -1, -2)
				.margins(20, 10, 20, 10)
				.clicked(new Engine.On.Click(){
					// Main.update is raised before the cache write on update, delete and add
					// alike. The report is shown after onBackPressed, using this activity as its
					// context.
					@Override
					public void onClick(View view){
					// Update.
						Main.update = true;

					// Save values.
						cache.set(key, code.value());

					// Direct back.
						onBackPressed();

					// Notify update.
						Engine.Widget.Report.with(Update.this).value("Updated");
					}
				});

			// Request button delete.
				Engine.Widget.Button.with(this)
				.back(Engine.Widget.Gradient.create().corner(2).color(Color.WHITE).stroke(2, 0xffd33b3e))
				.color(0xffd33b3e)
				.size(16)
				.padding(10, 10, 10, 10)
				.font(Engine.Widget.Type.BOLD)
				.value("DELETE")
				.into(layout, -1, -2)
				.margins(20, 10, 20, 20)
				.clicked(new Engine.On.Click(){
					// Removes the whole entry for this key.
					@Override
					public void onClick(View view){
					// Update.
						Main.update = true;

					// Remove value.
						cache.remove(key);

					// Direct back.
						onBackPressed();

					// Notify delete.
						Engine.Widget.Report.with(Update.this).value("Deleted");
					}
				});

			}else{
			// Request input name.
				final Engine.Widget.Input name = Engine.Widget.Input.with(this)
				.back(Engine.Widget.Gradient.create().corner(2).color(Color.WHITE).stroke(2, Color.DKGRAY))
				.color(0xff222222)
				.type(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE)
				.size(16)
				.align(Engine.Widget.Align.LEFT)
				.padding(16, 16, 16, 16)
				.hintcolor(0xff222222)
				.hint("Service Name")
				.into(layout, -1, -2)
				.margins(20, 20, 20, 10);

			// Request input code.
				final Engine.Widget.Input code = Engine.Widget.Input.with(this)
				.back(Engine.Widget.Gradient.create().corner(2).color(Color.WHITE).stroke(2, Color.DKGRAY))
				.color(0xff222222)
				.type(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE)
				.size(16)
				.align(Engine.Widget.Align.LEFT)
				.padding(16, 16, 16, 16)
				.hintcolor(0xff222222)
				.hint("Service Code")
				.into(layout, -1, -2)
				.margins(20, 10, 20, 10);

			// Request button add.
				Engine.Widget.Button.with(this)
				.back(Engine.Widget.Gradient.create().corner(2).color(0xffd33b3e))
				.color(Color.WHITE)
				.size(16)
				.padding(10, 10, 10, 10)
				.font(Engine.Widget.Type.BOLD)
				.value("ADD")
				.into(layout, -1, -2)
				.margins(20, 10, 20, 10)
				.clicked(new Engine.On.Click(){
					// The typed name becomes the key, so an existing name has its code
					// overwritten. An empty name is refused, as edit mode needs a key.
					@Override
					public void onClick(View view){
					// Require a name.
						if(!Engine.Utility.Not.empty(name.value())){
							Engine.Widget.Report.with(Update.this).value("Enter a service name");
							return;
						}

					// Update.
						Main.update = true;

					// Save values.
						cache.set(name.value(), code.value());

					// Direct back.
						onBackPressed();

					// Notify add.
						Engine.Widget.Report.with(Update.this).value("Added");
					}
				});
			}
	}

}
