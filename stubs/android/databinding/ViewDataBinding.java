/*
 * Stand-in for the data-binding runtime (android.databinding), which no registry serves: the
 * members this app calls. A binding holds the root view of its layout and its variables by id.
 */
package android.databinding;

import android.util.SparseArray;
import android.view.View;

public abstract class ViewDataBinding {

    private final View root;
    private final SparseArray<Object> variables = new SparseArray<>();

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    /**
     * Stores any id and returns true; generated bindings return false for an id their layout
     * lacks.
     */
    public boolean setVariable(int variableId, Object value) {
        variables.put(variableId, value);
        return true;
    }
}
