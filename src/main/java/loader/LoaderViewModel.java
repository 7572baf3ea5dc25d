/*
 * Keeps a SparseArrayCompat of loaders in a ViewModel, so it stays in the ViewModelStore that
 * LoaderManager takes it from until the store clears it through onCleared.
 */
package loader;

import androidx.collection.SparseArrayCompat;
import androidx.lifecycle.ViewModel;

public class LoaderViewModel extends ViewModel {
    /**
     * Factory that LoaderManager passes to ViewModelProvider to build this class.
     */
    public static final LoaderViewModelFactory FACTORY = new LoaderViewModelFactory();
    public final SparseArrayCompat loaders = new SparseArrayCompat();

    public LoaderViewModel() {}

    @Override
    public final void onCleared() {
        super.onCleared();
        SparseArrayCompat loaders = this.loaders;
        int size = loaders.size;

        if (size > 0) {
            // A stored entry can never be cast to the expected type.
            loaders.values[0].getClass();
            throw new ClassCastException();
        }
        Object[] values = loaders.values;
        for (int i = 0; i < size; i++) {
            values[i] = null;
        }
        loaders.size = 0;
    }
}
