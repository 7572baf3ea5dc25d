// Stand-in for androidx.loader's LoaderManager base and the LoaderViewModel factory.
package loader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

abstract class LoaderBase

class LoaderViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = LoaderViewModel() as T
}
