/*
 * Collects views of one class by walking the view tree depth-first; the lookups and clicks below
 * build on that search.
 */
package app.ralreto;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// Finds the views that a person would see on a screen.
class Views {
	static <T extends View> List<T> all(View root, Class<T> type){
		List<T> found = new ArrayList<T>();
		// The root is added before its children, so results come in pre-order.
		if(type.isInstance(root))
			found.add(type.cast(root));
		if(root instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) root).getChildCount(); ++i)
				found.addAll(all(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	static <T extends View> T first(View root, Class<T> type){
		// Throws IndexOutOfBoundsException when no view matches.
		return all(root, type).get(0);
	}

	static void click(View root, String text){
		// Every exact text match is clicked, not just the first.
		for(TextView view : all(root, TextView.class))
			if(view.getText().toString().equals(text))
				view.performClick();
	}
}
