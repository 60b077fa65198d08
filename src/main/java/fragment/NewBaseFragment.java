package fragment;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;

import it.syneno.NewBaseActivity;

import viewModel.ViewModelSource;

/**
 * Base of the tab fragments. The ViewModel is the activity's own instance, so the activity sees
 * the results of the calls that a fragment starts.
 */
public class NewBaseFragment<T extends ViewModel> extends Fragment {

    @SuppressWarnings("unchecked")
    public T getViewModel() {
        return ((ViewModelSource<T>) requireActivity()).getViewModel();
    }

    /**
     * Opens the activity's loader; the activity closes it.
     */
    public void showLoader() {
        ((NewBaseActivity<?>) requireActivity()).showLoader();
    }
}
