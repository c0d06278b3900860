/*
 * Shows the submitted song request and the user's message. It offers two exits: Close finishes the
 * hosting activity, and Return swaps a fresh SongRequestFragment into the same container the
 * activity uses. Inputs arrive only through the argument Bundle built by newInstance.
 */
package com.lorrolor.sr;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lorrolor.CommonFunctions;
import com.lorrolor.R;
import com.lorrolor.util.SoftKeyboardUtils;

public class SongRequestConfirmFragment extends Fragment {

    /**
     * These keys are shared by newInstance and onCreateView, so the two must use the same strings.
     */
    private static final String EXTRA_SONG_REQUEST = "song_request";
    private static final String EXTRA_USER_MESSAGE = "user_message";

    // View id given to the content inflated into the mini player layout
    private static final int FRAGMENT_ID = 1996;

    private String strSongRequest;
    private String strUserMsg;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment, and the
     * arguments Bundle is restored along with it.
     */
    public SongRequestConfirmFragment() {
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_song_requests_confirm, container, false);

        TextView tvSongRequest = (TextView) rootView.findViewById(R.id.tvSongRequest);
        TextView tvUserMsg = (TextView) rootView.findViewById(R.id.tvSongRequestUserMessage);
        AppCompatButton btnClose = (AppCompatButton)rootView.findViewById(R.id.btnClose);
        AppCompatButton btnReturn = (AppCompatButton)rootView.findViewById(R.id.btnReturn);

        // Without arguments both fields stay null, and the text views are given null text.
        if (this.getArguments() != null) {
            strSongRequest = this.getArguments().getString(EXTRA_SONG_REQUEST);
            strUserMsg = this.getArguments().getString(EXTRA_USER_MESSAGE);
        }

        if (tvSongRequest != null)
            tvSongRequest.setText(strSongRequest);
        if (tvUserMsg != null)
            tvUserMsg.setText(strUserMsg);

        // The soft keyboard is hidden before the activity finishes.
        btnClose.setOnClickListener(btnCloseView -> {
            if (getActivity() != null) {
                SoftKeyboardUtils.HideSoftKeyboard(getActivity());
                getActivity().finish();
            }
        });
        btnReturn.setOnClickListener(btnReturnView -> {
           if (getActivity() != null) {
               FragmentTransaction fragmentTransaction = (getActivity()).getSupportFragmentManager().beginTransaction();
               SongRequestFragment songRequestFragment = new SongRequestFragment();
               SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
               String ownerMiniPlayer = sp.getString("OWNER_MINI_PLAYER", "");
               if (ownerMiniPlayer == null)
                   ownerMiniPlayer = "";
               // Same mini-player rule and 1996 id as SongRequestActivity, so the replace targets
               // the container that holds this fragment. There is no back-stack entry, so Back
               // does not return to this confirmation.
               if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                   fragmentTransaction.replace(FRAGMENT_ID, songRequestFragment);
               }
               else {
                   fragmentTransaction.replace(R.id.mainFrame, songRequestFragment);
               }
               fragmentTransaction.commit();
           }
        });
        
        String logString = getString(R.string.GA_SONGREQUEST_CONFIRM);
        // Logs an analytics event named by this class's simple name and the GA_SONGREQUEST_CONFIRM
        // string.
        CommonFunctions.FirebaseLogEvent(requireContext(), this.getClass().getSimpleName(), logString);
        
        return rootView;
    }

    /**
     * Both values go into the arguments Bundle rather than fields, so they survive recreation and
     * are read back in onCreateView.
     */
    public static SongRequestConfirmFragment newInstance(String songRequest, String myMsg) {
        Bundle args = new Bundle();
        SongRequestConfirmFragment fragment = new SongRequestConfirmFragment();
        args.putString(EXTRA_SONG_REQUEST, songRequest);
        args.putString(EXTRA_USER_MESSAGE, myMsg);
        fragment.setArguments(args);
        return fragment;
    }

}
