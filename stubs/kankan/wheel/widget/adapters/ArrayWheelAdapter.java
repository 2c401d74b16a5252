/*
 * Stand-in for the android-wheel library (kankan.wheel.widget.adapters), which no registry serves:
 * the items of a wheel, taken from an array.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> {
	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	public CharSequence getItemText(int index) {
		if (index < 0 || index >= items.length)
			return null;
		T item = items[index];
		// A null item gives an empty string in this stub, whereas the library calls toString() on
		// it and throws.
		return item == null ? "" : item.toString();
	}
}
