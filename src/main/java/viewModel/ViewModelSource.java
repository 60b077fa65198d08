/*
 * Gives callers a ViewModel of type T through one getter.
 */
package viewModel;

import androidx.lifecycle.ViewModel;

public interface ViewModelSource<T extends ViewModel> {
    T getViewModel();
}
