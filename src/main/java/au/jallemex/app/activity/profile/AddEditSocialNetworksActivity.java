/*
 * Lets the signed-in contractor add, change or delete one social network link on their profile. A
 * spinner lists fixed network names; picking one looks up that name in the profile held by
 * ProfileSignelton and fills the link field, or starts a new entry with an empty link. Save posts
 * the name and link on a background thread, then merges the returned entry into the profile's list
 * on the UI thread. Delete asks for confirmation and then removes the entry on the server and from
 * the list. Both end the activity with RESULT_OK and the server message in the "msg" extra.
 */
package au.jallemex.app.activity.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.profile.AddSocialNetworksResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.api.respone.profile.SocialNetwork;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.singleton.ProfileSignelton;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import okhttp3.FormBody;

public class AddEditSocialNetworksActivity extends BaseActivity {

    private TextView tv_save;
    private ProgressBar pb_save;
    private TextView tv_back;
    private Spinner sp_social_name;
    private EditText ed_social_link;
    /**
     * Entry being edited: the profile's own object when the selected name already exists,
     * otherwise a new object that holds only the name. Save reads its name and delete reads its
     * id.
     */
    SocialNetwork socialNetwork;
    ArrayAdapter<String> socialNameAdapter;
    /**
     * Backing list for the spinner adapter, so a spinner position is also an index into this list;
     * index 0 is the placeholder prompt.
     */
    ArrayList<String> social_networks = new ArrayList<>();
    private TextView tv_delete;
    private ProgressBar pb_delete;

    /**
     * Profile taken from the singleton. Save and delete change its social network list in place
     * instead of reloading the profile.
     */
    ProfileResponse profileResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_social_networks);
        // Keeps the soft keyboard closed when the screen opens, even though the link field is
        // editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();

        tv_save = findViewById(R.id.tv_save);
        pb_save = findViewById(R.id.pb_save);
        tv_back = findViewById(R.id.tv_back);

        sp_social_name = findViewById(R.id.sp_social_name);
        ed_social_link = findViewById(R.id.ed_social_link);

        tv_delete = findViewById(R.id.tv_delete);
        pb_delete = findViewById(R.id.pb_delete);

        // Called only after every view has been found, because it wires listeners onto those
        // fields.
        afterViews();
    }

    public void afterViews(){
        try {
            // The list must be filled before the adapter wraps it, or the spinner starts empty.
            prepareSocialNetworks();

            socialNameAdapter = new ArrayAdapter<String>(this, R.layout.sp_item_form_white, R.id.tv_item, social_networks);
            sp_social_name.setAdapter(socialNameAdapter);
            sp_social_name.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // On the first layout the spinner selects position 0, so the placeholder
                    // passes through setSocialNetwork as a new entry with delete disabled.
                    setSocialNetwork(social_networks.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            tv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            tv_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is sent unless a real network is selected.
                    if (validation()) {
                        saveSocialNetworks();
                    }
                }
            });
            tv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Hides the keyboard so it does not stay over the confirmation dialog.
                    Utils.hideMyKeyboard(v);
                    deleteSocialNetworkPopUp();
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Puts the selected name into the form. A match from the profile shows its saved link and
     * enables delete; no match gets a new entry named socialName, an empty link and delete
     * disabled, so the same screen handles both add and edit.
     */
    private void setSocialNetwork(String socialName) {
        try {
            socialNetwork = getSocialNetwork(socialName);

            if (socialNetwork != null) {

                ed_social_link.setText(socialNetwork.getSocial_link());
                tv_delete.setEnabled(true);
            } else {
                socialNetwork = new SocialNetwork();
                socialNetwork.setSocial_name(socialName);
                ed_social_link.setText("");
                tv_delete.setEnabled(false);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the first profile entry whose name equals socialName ignoring case, so "Youtube"
     * matches a stored "youtube". Returns null when there is no profile, the list is null or
     * empty, or nothing matches.
     */
    private SocialNetwork getSocialNetwork(String socialName) {
        if (profileResponse != null && profileResponse.getSocial_networks() != null && !profileResponse.getSocial_networks().isEmpty()) {
            for (int i = 0; i < profileResponse.getSocial_networks().size(); i++) {
                if (socialName.equalsIgnoreCase(profileResponse.getSocial_networks().get(i).getSocial_name())) {
                    return profileResponse.getSocial_networks().get(i);
                }
            }
        }

        return null;
    }


    private void prepareSocialNetworks() {
        // Clearing first stops a repeated call from listing each name twice.
        social_networks.clear();

        // Placeholder at index 0; validation rejects a selection whose text equals this same
        // string.
        social_networks.add(getString(R.string.select_network));
        social_networks.add("Facebook");
        social_networks.add("Twitter");
        social_networks.add("Youtube");
        social_networks.add("Google");
        social_networks.add("Instagram");
        social_networks.add("Pinterest");
        social_networks.add("LinkedIn");
        social_networks.add("RSS");
    }

    /**
     * Passes only when an entry exists and the selected text is not the placeholder prompt. An
     * empty link is allowed.
     */
    private boolean validation() {
        if (socialNetwork == null || sp_social_name.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.select_network))) {
            MsgWrapper.showSnackBar(tv_save, getString(R.string.select_social_network));
            return false;
        }

        return true;
    }


    /**
     * Sends the selected network and its link. Offline, it only shows the no-connection message.
     * Otherwise the request runs on a new thread and the reply is handled on the UI thread.
     */
    private void saveSocialNetworks() {
        try {
            if (MainApplication.isConnected) {
                // The link text is read on the UI thread before the worker starts; the final local
                // is what the worker captures.
                final String social_link = ed_social_link.getText().toString();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MsgWrapper.showRingProgress(pb_save, tv_save);

                            FormBody.Builder builder = new FormBody.Builder();
                            builder.add("social_name", socialNetwork.getSocial_name());
                            builder.add("url", social_link);
                            // Both ids are sent as strings; appending "" turns each number into
                            // its decimal text.
                            builder.add("contractor_id", MainApplication.getLoginUser().getUser_id() + "");
                            builder.add("company_id", Constants.COMPANY_ID + "");

                            // Blocking network call, so it runs on the worker thread and never on
                            // the UI thread.
                            AddSocialNetworksResponse msgProfileResponse = RequestWrapper.addEditSocialNetworks(builder);


                            // Views and the profile list are changed only inside runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (msgProfileResponse != null) {
                                            switch (msgProfileResponse.getType()) {
                                                case success:
                                                    try {
                                                        if (profileResponse != null) {
                                                        // A null list becomes an empty one so the returned
                                                        // entry can be added.
                                                        if (profileResponse.getSocial_networks() == null) {
                                                            profileResponse.setSocial_networks(new ArrayList<>());
                                                        }

                                                        // Merges by social_id: an entry with the same id is
                                                        // replaced at its index, otherwise the returned
                                                        // entry is added at the end. For example, with ids
                                                        // [3, 7] and a reply with id 7, index 1 is replaced;
                                                        // with id 9, the list becomes [3, 7, 9].
                                                        if (!profileResponse.getSocial_networks().isEmpty()) {
                                                            boolean isUpdate = false;
                                                            for (int i = 0; i < profileResponse.getSocial_networks().size(); i++) {
                                                                if (profileResponse.getSocial_networks().get(i).getSocial_id() == msgProfileResponse.getSocialNetwork().getSocial_id()) {
                                                                    profileResponse.getSocial_networks().set(i, msgProfileResponse.getSocialNetwork());
                                                                    isUpdate = true;
                                                                    break;
                                                                }

                                                            }

                                                            if(!isUpdate) {
                                                                profileResponse.getSocial_networks().add(msgProfileResponse.getSocialNetwork());
                                                            }
                                                        } else {
                                                            profileResponse.getSocial_networks().add(msgProfileResponse.getSocialNetwork());
                                                        }
                                                        }

                                                        // -1 is Activity.RESULT_OK; the caller receives the
                                                        // server message in the "msg" extra.
                                                        Intent intent = new Intent();
                                                        intent.putExtra("msg", msgProfileResponse.getMsg());
                                                        setResult(-1, intent);

                                                        finish();
                                                    } catch (Exception e){
                                                        e.printStackTrace();
                                                    }
                                                    break;
                                                // On an error reply the screen stays open and the
                                                // server message appears in a snackbar.
                                                case error:
                                                    MsgWrapper.showSnackBar(tv_save, msgProfileResponse.getMsg());
                                                    break;
                                            }
                                        }

                                        // Runs after both reply types and after a null reply, so
                                        // the save button returns in every case except a thrown
                                        // exception, which the catch below handles.
                                        MsgWrapper.dismissRingProgress(pb_save, tv_save);
                                    } catch (Exception e){
                                        e.printStackTrace();
                                        MsgWrapper.dismissRingProgress(pb_save, tv_save);
                                    }
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            } else {
                MsgWrapper.MsgNoInternetConnection();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before deleting. The connection is checked before the dialog opens, so
     * offline users see the no-connection message and no dialog.
     */
    private void deleteSocialNetworkPopUp() {
        if (MainApplication.isConnected) {
            try {
                AlertDialog deleteDialog = new AlertDialog.Builder(this).
                        setTitle(getString(R.string.Confirm)).
                        setMessage(getString(R.string.delete_social_network)).
                        setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int id) {
                                deleteSocialNetwork();
                                di.dismiss();
                            }
                        }).
                        setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int id) {
                                di.dismiss();
                            }
                        }).create();

                // The button colours are set in the show listener because AlertDialog.getButton
                // returns the buttons only once the dialog has been shown.
                deleteDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        deleteDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                        deleteDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                    }
                });
                deleteDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else
            MsgWrapper.MsgNoInternetConnection();
    }

    /**
     * Deletes the current entry by its social_id on a worker thread. On success it removes the
     * first list entry with that id, returns RESULT_OK with the server message and closes the
     * screen; on error it shows the message.
     */
    public void deleteSocialNetwork() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    MsgWrapper.showRingProgress(pb_delete, tv_delete);

                    MsgTypeResponse msgResponse = RequestWrapper.deleteSocialNetworks(socialNetwork.getSocial_id());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The delete progress is hidden before the reply is looked at, so
                                // it clears for success, error and a null reply.
                                MsgWrapper.dismissRingProgress(pb_delete, tv_delete);
                                if (msgResponse != null) {
                                    switch (msgResponse.getType()) {
                                        case success:

                                            // Only the first entry with a matching id is removed;
                                            // the loop stops there so removal does not shift the
                                            // indexes it still has to visit.
                                            for (int i = 0; i < profileResponse.getSocial_networks().size(); i++) {

                                                if(profileResponse.getSocial_networks().get(i).getSocial_id() == socialNetwork.getSocial_id()) {
                                                    profileResponse.getSocial_networks().remove(i);
                                                    break;
                                                }
                                            }

                                            Intent intent = new Intent();
                                            intent.putExtra("msg", msgResponse.getMsg());
                                            setResult(-1, intent);

                                            finish();

                                            break;
                                        case error:
                                            // The snackbar is anchored to the save button, which
                                            // is also shown on this screen.
                                            MsgWrapper.showSnackBar(tv_save, msgResponse.getMsg());
                                            break;
                                    }
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
