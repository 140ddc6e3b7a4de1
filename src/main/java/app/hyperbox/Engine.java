/*
 * Builds screens in code through widget subclasses whose setters return the widget itself, so
 * creation, styling and placement chain into one expression. The shared setters live in default
 * methods of Place, Group and Style, each casting this back to the widget's own type. Beside them
 * sit a string store over a private SharedPreferences file, a helper that gathers denied
 * permissions and asks for them in one request, and a typeface shared through a static field. Some
 * calls depend on order: Resource.Font before font(style), Cache.name before any read or write,
 * Permission.check before apply, and into before margins or weight.
 */
package app.hyperbox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.BaseBundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's helper library: fluent widgets, a persistent cache, permissions and resources.
 */
public class Engine {
	/**
	 * Holds one typeface for the whole process; it stays null until Font runs, and a later Font
	 * call replaces it for every widget styled after that.
	 */
	public static class Resource {
		static Typeface font;

		// Request asset font, used by every font(style) after it.
		public static void Font(Context context, String name){
			font = Typeface.createFromAsset(context.getAssets(), name);
		}
	}

	public static class App {
		/**
		 * Each instance gathers its own list of denied permissions, so one instance serves one
		 * batch of checks followed by one apply.
		 */
		public static class Permission {
			private final Activity activity;
			private final ArrayList<String> missing = new ArrayList<String>();

			private Permission(Activity activity){
				this.activity = activity;
			}

			public static Permission with(Activity activity){
				return new Permission(activity);
			}

			// Request check, keeping what is missing for apply.
			public boolean check(String name){
				boolean granted = activity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
				if(!granted)
					missing.add(name);
				return granted;
			}

			// Request what is missing, with request code 1.
			public void apply(){
				// With nothing missing no request is made, so no system prompt appears and the
				// activity gets no result callback.
				if(!missing.isEmpty())
					activity.requestPermissions(missing.toArray(new String[0]), 1);
			}
		}
	}

	/**
	 * Each interface only extends its platform listener and adds nothing, so an instance is
	 * accepted wherever that listener is expected.
	 */
	public static class On {
		public interface Click extends View.OnClickListener {}
		public interface Item extends AdapterView.OnItemClickListener {}
	}

	public static class Utility {
		/**
		 * The backing store is null until name() picks a file, so get, set, remove and names throw
		 * NullPointerException if called first; caches opened with the same name share one file.
		 */
		public static class Cache {
			private final Context context;
			private SharedPreferences store;

			private Cache(Context context){
				this.context = context;
			}

			public static Cache with(Context context){
				return new Cache(context);
			}

			public Cache name(String name){
				store = context.getSharedPreferences(name, Context.MODE_PRIVATE);
				return this;
			}

			public String get(String key){
				// A missing key gives null rather than an empty string.
				return store.getString(key, null);
			}

			public Cache set(String key, String value){
				// commit writes synchronously, so the value is stored before set returns; its
				// success flag is dropped.
				store.edit().putString(key, value).commit();
				return this;
			}

			public Cache remove(String key){
				store.edit().remove(key).commit();
				return this;
			}

			// Request sorted names.
			public String[] names(){
				String[] names = store.getAll().keySet().toArray(new String[0]);
				// Natural String order is case-sensitive, with uppercase before lowercase:
				// {"Data", "apple", "Airtime"} comes out as Airtime, Data, apple; an empty file
				// gives an empty array.
				Arrays.sort(names);
				return names;
			}
		}

		public static class Not {
			// Request presence of a value that is not empty.
			public static boolean empty(Object value){
				// Text counts only with at least one character, so "" gives false; a Bundle counts
				// only when it holds a key; null fails both instanceof tests and reaches the last
				// line as false.
				if(value instanceof CharSequence)
					return ((CharSequence) value).length() > 0;
				if(value instanceof BaseBundle)
					return !((BaseBundle) value).isEmpty();
				return value != null;
			}
		}
	}

	public static class Widget {
		/**
		 * This layout's root is a single TextView, which SmallAdapter.getView relies on when it
		 * casts each row.
		 */
		public static final int LIST_ITEM_1 = android.R.layout.simple_list_item_1;

		public static class Size {
			public static final int FILL = ViewGroup.LayoutParams.MATCH_PARENT;

			public static ViewGroup.LayoutParams params(int width, int height){
				return new ViewGroup.LayoutParams(width, height);
			}

			public static int width(){
				// Reads system-wide display metrics, so the size is the whole display in pixels,
				// not the window.
				return Resources.getSystem().getDisplayMetrics().widthPixels;
			}

			public static int height(){
				return Resources.getSystem().getDisplayMetrics().heightPixels;
			}
		}

		/**
		 * VERTICAL is an orientation for Layout.orientation, not a gravity.
		 */
		public static class Align {
			public static final int TOP = Gravity.TOP;
			public static final int CENTER = Gravity.CENTER;
			public static final int LEFT = Gravity.LEFT;
			public static final int VERTICAL = LinearLayout.VERTICAL;
		}

		public static class Type {
			public static final int BOLD = Typeface.BOLD;
		}

		public static class Behavior {
			public static final int NEVER = View.OVER_SCROLL_NEVER;
		}

		// Request placement shared by every widget: sizes as layout params, then margins and weight.
		@SuppressWarnings("unchecked")
		public interface Place<S extends View> {
			/**
			 * Width and height are pixels, or -1 and -2 for match and wrap; the parent wraps them
			 * in its own layout params type, which margins and weight cast later.
			 */
			default S into(ViewGroup parent, int width, int height){
				parent.addView((View) this, width, height);
				// The cast holds because each widget names itself as S, as Text implements
				// Style<Text>, which keeps widget-specific setters available further down the
				// chain.
				return (S) this;
			}

			default S into(ViewGroup parent){
				parent.addView((View) this);
				return (S) this;
			}

			/**
			 * Before into the view has no layout params and this throws NullPointerException;
			 * Layout and Relative parents both give MarginLayoutParams.
			 */
			default S margins(int left, int top, int right, int bottom){
				((ViewGroup.MarginLayoutParams) ((View) this).getLayoutParams()).setMargins(left, top, right, bottom);
				return (S) this;
			}

			/**
			 * Only a Layout parent gives LinearLayout.LayoutParams, so under a Relative this
			 * throws ClassCastException; a height of 0 with weight 1 fills the space siblings
			 * leave.
			 */
			default S weight(float weight){
				((LinearLayout.LayoutParams) ((View) this).getLayoutParams()).weight = weight;
				return (S) this;
			}

			default S padding(int left, int top, int right, int bottom){
				((View) this).setPadding(left, top, right, bottom);
				return (S) this;
			}

			default S back(int color){
				((View) this).setBackgroundColor(color);
				return (S) this;
			}
		}

		// Request body and children shared by the layouts.
		@SuppressWarnings("unchecked")
		public interface Group<S extends ViewGroup> extends Place<S> {
			/**
			 * The widget must have been built with an Activity context or the cast fails; the view
			 * then replaces the activity's whole content.
			 */
			default S body(ViewGroup.LayoutParams params){
				((Activity) ((View) this).getContext()).setContentView((View) this, params);
				return (S) this;
			}

			/**
			 * Unlike into, this adds a child to this group and returns the group, so the chain
			 * stays on the parent.
			 */
			default S add(View view, int width, int height){
				((ViewGroup) this).addView(view, width, height);
				return (S) this;
			}
		}

		// Request text styles shared by Text, Input and Button.
		@SuppressWarnings("unchecked")
		public interface Style<S extends TextView> extends Place<S> {
			/**
			 * Resource.font may still be null, and Typeface.create then takes the default family
			 * with the given style.
			 */
			default S font(int style){
				((TextView) this).setTypeface(Typeface.create(Resource.font, style));
				return (S) this;
			}

			default S color(int color){
				((TextView) this).setTextColor(color);
				return (S) this;
			}

			/**
			 * The size is in scaled pixels, so 16 grows with the user's font scale.
			 */
			default S size(float size){
				((TextView) this).setTextSize(size);
				return (S) this;
			}

			default S align(int gravity){
				((TextView) this).setGravity(gravity);
				return (S) this;
			}

			default S value(String value){
				((TextView) this).setText(value);
				return (S) this;
			}

			default String value(){
				return ((TextView) this).getText().toString();
			}

			/**
			 * Overloads Place.back(int) so a Gradient can replace the whole background.
			 */
			default S back(Drawable drawable){
				((View) this).setBackground(drawable);
				return (S) this;
			}
		}

		public static class Relative extends RelativeLayout implements Group<Relative> {
			public Relative(Context context){
				super(context);
			}

			public static Relative with(Context context){
				return new Relative(context);
			}
		}

		public static class Layout extends LinearLayout implements Group<Layout> {
			public Layout(Context context){
				super(context);
			}

			public static Layout with(Context context){
				return new Layout(context);
			}

			public Layout orientation(int orientation){
				setOrientation(orientation);
				return this;
			}

			public Layout align(int gravity){
				setGravity(gravity);
				return this;
			}

			/**
			 * Drops every child, leaving orientation and gravity as they were.
			 */
			public Layout clear(){
				removeAllViews();
				return this;
			}
		}

		public static class Text extends TextView implements Style<Text> {
			public Text(Context context){
				super(context);
			}

			public static Text with(Context context){
				return new Text(context);
			}
		}

		public static class Input extends EditText implements Style<Input> {
			public Input(Context context){
				super(context);
			}

			public static Input with(Context context){
				return new Input(context);
			}

			public Input type(int type){
				setInputType(type);
				return this;
			}

			public Input hint(String hint){
				setHint(hint);
				return this;
			}

			public Input hintcolor(int color){
				setHintTextColor(color);
				return this;
			}
		}

		/**
		 * Inside Widget this name hides android.widget.Button, hence the full name after extends.
		 */
		public static class Button extends android.widget.Button implements Style<Button> {
			public Button(Context context){
				super(context);
			}

			public static Button with(Context context){
				return new Button(context);
			}

			public Button clicked(On.Click click){
				setOnClickListener(click);
				return this;
			}
		}

		public static class Gradient extends GradientDrawable {
			public static Gradient create(){
				return new Gradient();
			}

			/**
			 * Radius and stroke width are in pixels, not dp.
			 */
			public Gradient corner(float radius){
				setCornerRadius(radius);
				return this;
			}

			public Gradient color(int color){
				setColor(color);
				return this;
			}

			public Gradient stroke(int width, int color){
				setStroke(width, color);
				return this;
			}
		}

		public static class Report {
			private final Context context;

			private Report(Context context){
				this.context = context;
			}

			public static Report with(Context context){
				return new Report(context);
			}

			// Request toast.
			public Report value(String value){
				Toast.makeText(context, value, Toast.LENGTH_SHORT).show();
				return this;
			}
		}

		// Request one-line items styled as set.
		public static class SmallAdapter<T> extends ArrayAdapter<T> {
			/**
			 * Color starts opaque black; gravity and size at 0 mean the row keeps the layout's
			 * own, and padding stays null until padding() is called.
			 */
			private int color = 0xff000000, gravity, size;
			private int[] padding;

			public SmallAdapter(Context context, int layout, T[] items){
				// ArrayAdapter keeps the array as a fixed-size list, so add or remove throw
				// UnsupportedOperationException.
				super(context, layout, items);
			}

			public SmallAdapter<T> color(int color){
				this.color = color;
				return this;
			}

			public SmallAdapter<T> align(int gravity){
				this.gravity = gravity;
				return this;
			}

			public SmallAdapter<T> padding(int left, int top, int right, int bottom){
				padding = new int[]{left, top, right, bottom};
				return this;
			}

			public SmallAdapter<T> size(int size){
				this.size = size;
				return this;
			}

			@Override
			public View getView(int position, View convert, ViewGroup parent){
				// super.getView reuses convert when given and sets the item's toString as text;
				// the styles are applied on every call and are the same for each row, so a
				// recycled row keeps no other row's look.
				TextView view = (TextView) super.getView(position, convert, parent);
				view.setTextColor(color);
				if(gravity != 0)
					view.setGravity(gravity);
				// The int is widened to float and read as scaled pixels: 16 gives 16sp.
				if(size > 0)
					view.setTextSize(size);
				if(padding != null)
					view.setPadding(padding[0], padding[1], padding[2], padding[3]);
				return view;
			}
		}

		public static class Listing extends ListView implements Place<Listing> {
			public Listing(Context context){
				super(context);
			}

			public static Listing with(Context context){
				return new Listing(context);
			}

			public Listing adapter(ListAdapter adapter){
				setAdapter(adapter);
				return this;
			}

			// Request no dividers.
			public Listing plain(){
				// A null divider also sets the divider height to 0, so rows sit flush.
				setDivider(null);
				return this;
			}

			public Listing selector(int color){
				// A plain ColorDrawable has no states, so the one colour shows for pressed and
				// selected rows alike.
				setSelector(new ColorDrawable(color));
				return this;
			}

			public Listing mode(int mode){
				setOverScrollMode(mode);
				return this;
			}

			public Listing clicked(On.Item item){
				setOnItemClickListener(item);
				return this;
			}
		}

		public static class Grid extends GridView implements Place<Grid> {
			public Grid(Context context){
				super(context);
			}

			public static Grid with(Context context){
				return new Grid(context);
			}

			public Grid columns(int columns){
				setNumColumns(columns);
				return this;
			}
		}

		public static class Progress extends ProgressBar implements Place<Progress> {
			public Progress(Context context){
				super(context);
			}

			public static Progress with(Context context){
				return new Progress(context);
			}

			public Progress color(int color){
				setIndeterminateTintList(ColorStateList.valueOf(color));
				return this;
			}

			public Progress large(){
				// Scaling draws the spinner at double size without changing its measured size, so
				// it takes no more layout space.
				setScaleX(2);
				setScaleY(2);
				return this;
			}
		}

		// Request tool bar with a white title.
		public static class Tool extends Toolbar implements Place<Tool> {
			public Tool(Context context){
				super(context);
				setTitleTextColor(0xffffffff);
			}

			public static Tool with(Context context){
				return new Tool(context);
			}

			public Tool icon(int drawable){
				// The navigation icon is shown as an ImageButton child; navigated sets what its
				// tap does.
				setNavigationIcon(drawable);
				return this;
			}

			public Tool title(String title){
				setTitle(title);
				return this;
			}

			public Tool size(float size){
				// Must follow title(...): label() finds the title view only once setTitle has
				// added it and returns null before that, so this throws NullPointerException.
				label().setTextSize(size);
				return this;
			}

			public Tool font(int style){
				label().setTypeface(Typeface.create(Resource.font, style));
				return this;
			}

			// Request the title's text, which setTitle adds.
			private TextView label(){
				// Returns the first TextView child, which is the title unless another text child
				// came before it.
				for(int i = 0; i < getChildCount(); ++i)
					if(getChildAt(i) instanceof TextView)
						return (TextView) getChildAt(i);
				return null;
			}

			public Tool navigated(On.Click click){
				setNavigationOnClickListener(click);
				return this;
			}
		}
	}
}
