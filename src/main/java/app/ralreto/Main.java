package app.ralreto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import app.hyperbox.Engine;

/**
 * Launcher screen: lists the services of the "main" cache. A tap dials one in Browser, a long press
 * edits it in Update; the buttons add a service or open the voucher scanner.
 */
public class Main extends Activity {
	// Raised by Update after each change, so the list reloads on return.
	public static boolean update;

	private Engine.Utility.Cache cache;
	private Engine.Widget.Listing listing;

	@Override
	public void onCreate(Bundle bundle){
		// Initialize.
			super.onCreate(bundle);

		// Request fonts.
			Engine.Resource.Font(this, "roboto.ttf");

		// Request cache.
			cache = Engine.Utility.Cache.with(this).name("main");

		// Request layout.
			Engine.Widget.Layout layout = Engine.Widget.Layout.with(this)
			.orientation(Engine.Widget.Align.VERTICAL)
			.back(Color.WHITE)
			.body(Engine.Widget.Size.params(Engine.Widget.Size.FILL, Engine.Widget.Size.FILL));

		// Request tool.
			Engine.Widget.Tool.with(this)
			.back(0xffd33b3e)
			.title(getString(R.string.app_name))
			.size(20)
			.font(Engine.Widget.Type.BOLD)
			.into(layout, -1, -2);

		// Request listing.
			listing = Engine.Widget.Listing.with(this).plain().selector(0xaaeeeeee).mode(Engine.Widget.Behavior.NEVER)
			.into(layout, -1, 0)
			.weight(1)
			.clicked(new Engine.On.Item(){
				@Override
				public void onItemClick(AdapterView<?> root, View view, int position, long id){
				// Dial service.
					startActivity(new Intent(Main.this, Browser.class).putExtra("CODE", cache.get(root.getItemAtPosition(position).toString())));
				}
			});
			listing.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
				@Override
				public boolean onItemLongClick(AdapterView<?> root, View view, int position, long id){
				// Edit service.
					startActivity(new Intent(Main.this, Update.class).putExtra("KEY", root.getItemAtPosition(position).toString()));
					return true;
				}
			});

		// Request button add.
			Engine.Widget.Button.with(this)
			.back(Engine.Widget.Gradient.create().corner(2).color(0xffd33b3e))
			.color(Color.WHITE)
			.size(16)
			.padding(10, 10, 10, 10)
			.font(Engine.Widget.Type.BOLD)
			.value("ADD SERVICE")
			.into(layout, -1, -2)
			.margins(20, 10, 20, 10)
			.clicked(new Engine.On.Click(){
				@Override
				public void onClick(View view){
					startActivity(new Intent(Main.this, Update.class));
				}
			});

		// Request button scan.
			Engine.Widget.Button.with(this)
			.back(Engine.Widget.Gradient.create().corner(2).color(Color.WHITE).stroke(2, 0xffd33b3e))
			.color(0xffd33b3e)
			.size(16)
			.padding(10, 10, 10, 10)
			.font(Engine.Widget.Type.BOLD)
			.value("SCAN VOUCHER")
			.into(layout, -1, -2)
			.margins(20, 10, 20, 20)
			.clicked(new Engine.On.Click(){
				@Override
				public void onClick(View view){
					startActivity(new Intent(Main.this, Recharge.class));
				}
			});

		// Request services.
			list();
	}

	@Override
	public void onResume(){
		super.onResume();

		// Reload after a change.
			if(update){
				update = false;
				list();
			}
	}

	// Request listing of the saved names.
	private void list(){
		listing.adapter(new Engine.Widget.SmallAdapter<String>(this, Engine.Widget.LIST_ITEM_1, cache.names())
		.color(0xff222222)
		.padding(20, 20, 20, 20)
		.size(16));
	}
}
