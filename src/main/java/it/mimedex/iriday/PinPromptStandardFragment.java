package it.mimedex.iriday;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Fragment standard di richiesta PIN */
public class PinPromptStandardFragment extends PinPromptFragmentBase {

    // aggiorna anche lo stato dei pulsanti di scelta
    @Override
    protected void updateView() {
        // refreshButtons reads session.currentUser, hence the null check.
        super.updateView();
        if(headless.session.currentUser != null)
            refreshButtons();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.pinPromptStandard, container, false);

        buttonsLayout = view.findViewById(ResourceIds.buttonsLayout);

        // photoMode is already set here, since onCreate runs before onCreateView.
        bindHeader(view);
        bindButtons(view);

        cancelButton = view.findViewById(ResourceIds.cancelButton);
        cancelButton.setOnClickListener(this);

        return view;
    }
}
