/*
 * Base for home-screen fragments. It holds the serial number shown in a pairing pop-up and an
 * empty nav bar hook that subclasses override.
 */
package fragment;

import tools.manager.SessionManager;

import viewModel.BaseViewModel;

public class HomeFragment extends NewBaseFragment<BaseViewModel> {

    protected String mSerialNumberPopUp = "";
    protected boolean isPairingScreenShowing = false;
    protected SessionManager sessionManager;



    /**
     * Needs a selected TechAir whenever the pairing screen is showing.
     */
    public void resetBluePopUpSerial() {
        if(!isPairingScreenShowing){
            mSerialNumberPopUp = "" ;
        }else{
            mSerialNumberPopUp = sessionManager.selectedTechAir.getSerialNumber() ;
        }
    }

    public void updateNavBar() {

    }

}
