/*
 * Gives an owner a loader manager backed by a LoaderViewModel taken from the supplied
 * ViewModelStore, so the loader array lives as long as that store entry does. dump writes a
 * prefixed "Loaders:" section only for a non-empty array, and toString names this manager and its
 * owner by identity hash.
 */
package loader;

import androidx.collection.SparseArrayCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import java.io.PrintWriter;

public final class LoaderManager extends LoaderBase {
    public final Object owner;
    public final LoaderViewModel viewModel;

    public LoaderManager(LifecycleOwner owner, ViewModelStore viewModelStore) {
        this.owner = owner;
        // ViewModelProvider returns the LoaderViewModel already in the store for this class and
        // builds one through FACTORY only when none exists, so managers on the same store share
        // one loader array.
        this.viewModel = new ViewModelProvider(viewModelStore, LoaderViewModel.FACTORY).get(LoaderViewModel.class);
    }

    public final void dump(String pre, PrintWriter writer) {
        SparseArrayCompat loaders = this.viewModel.loaders;

        // An empty array prints nothing, not even the header.
        if (loaders.size > 0) {
            writer.print(pre);
            writer.println("Loaders:");
            Object[] values = loaders.values;

            if (values[0] != null) {
                throw new ClassCastException();
            } else {
                int[] keys = loaders.keys;

                writer.print(pre);
                writer.print("  #");
                writer.print(keys[0]);
                writer.print(": ");
                throw null;
            }
        }
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(128);
        int identityHashCode = System.identityHashCode(this);

        // The result has the form "LoaderManager{1b6d3586 in MainActivity{4554617c}}": this
        // manager's hex identity hash, then the owner's class name and hex identity hash.
        sb.append("LoaderManager");
        sb.append('{');
        sb.append(Integer.toHexString(identityHashCode));
        sb.append(" in ");

        String simpleName;

        // Anonymous classes have an empty simple name, so the full name after its last dot is used
        // instead, turning "app.ui.Main$1" into "Main$1".
        if ((simpleName = owner.getClass().getSimpleName()).length() <= 0) {
            int lastDot;
            if ((lastDot = (simpleName = owner.getClass().getName()).lastIndexOf('.')) > 0) {
                simpleName = simpleName.substring(lastDot + 1);
            }
        }
        sb.append(simpleName);
        sb.append('{');
        sb.append(Integer.toHexString(System.identityHashCode(owner)));
        sb.append("}}");
        return sb.toString();
    }
}
