/*
 * Shows the service center settings by hosting a ServiceCenterPreferences fragment inside its own
 * layout, reusing one instance across view rebuilds. The title depends on the context handed in
 * through setContext, which MainActivity.setFragment supplies before asking for the title.
 */
package com.welnovan.configurator.general;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnovan.configurator.R;
import com.welnovan.configurator.preferences.ServiceCenterPreferences;

public class ServiceCenterFragment extends FragmentWrapper {

    private ServiceCenterPreferences serviceCenterPreferences;
    private Context mContext;


    public ServiceCenterFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_service_center, container, false);

        // Looks for a preferences fragment already in the container, e.g. one restored after
        // recreation, so a second instance is not created on top of it.
        if (serviceCenterPreferences == null) {
            Object restored = getActivity().getFragmentManager()
                    .findFragmentById(R.id.fragment_container_servicecenter);
            serviceCenterPreferences = restored instanceof ServiceCenterPreferences
                    ? (ServiceCenterPreferences) restored : new ServiceCenterPreferences();
        }


        // The preferences fragment is kept across view rebuilds, added only once and re-attached
        // to each new container. It goes
        // through the activity's framework FragmentManager, not a child manager.
        if (!serviceCenterPreferences.isAdded()) {
            getActivity().getFragmentManager().beginTransaction()
                    .add(R.id.fragment_container_servicecenter, serviceCenterPreferences).commit();
        } else {
            getActivity().getFragmentManager().beginTransaction()
                    .detach(serviceCenterPreferences).attach(serviceCenterPreferences).commit();
        }

        return view;
    }

    @Override
    public String getTitle() {
        // mContext is null until setContext has been called, so calling this earlier would throw.
        return mContext.getString(R.string.fragment_title_service_center);
    }

    @Override
    public void setContext(Context context) {
        this.mContext = context;
    }
}
