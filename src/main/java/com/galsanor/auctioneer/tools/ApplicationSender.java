/*
 * Sends an application for review, signed with an RSA certificate the user picks. send() opens a
 * certificate chooser whose listener is this object. onCertificateChosen then starts a
 * DocumentSignSender task and shows a progress dialog. The task's onPostExecute hides that dialog
 * and reads the server's JSON reply. It updates the hosting ActivityViewApplication with the new
 * status and shows a notification, and the notification's OK button calls the caller's
 * onSendApplicationListener.
 */
package com.galsanor.auctioneer.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityViewApplication;
import com.galsanor.auctioneer.dialogs.DialogChooseCert;
import com.galsanor.auctioneer.dialogs.DialogNotification;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class ApplicationSender implements DialogChooseCert.OnCertificateChosenListener {

    Context mContext;
    String appId;
    ProgressDialog pdLoading;
    /**
     * The chooser is given this instance, so a chosen certificate always comes back to
     * onCertificateChosen below.
     */
    DialogChooseCert.OnCertificateChosenListener mOnCertificateChosenListener = this;
    public interface onSendApplicationListener {
        void onSendApplicationResult();
    }
    onSendApplicationListener monSendApplicationListener;
    public ApplicationSender(Context ctx, String _appId, onSendApplicationListener _monSendApplicationListener) {
        mContext = ctx;
        appId = _appId;
        monSendApplicationListener = _monSendApplicationListener;
        // Built once per sender and not cancelable, so the user cannot dismiss it with Back during
        // the upload; it is shown after execute() and dismissed in onPostExecute.
        pdLoading = new ProgressDialog(mContext);
        pdLoading.setCancelable(false);
        pdLoading.setMessage("Пожалуйста, подождите");
    }

    public void send() {
        // Lists only certificates stored under the RSA shared-preference key; false and null are
        // passed through to the dialog as they are.
        DialogChooseCert mDialogChooseCert = new DialogChooseCert(mContext, Data.SHARED_PREF_CERTIFICATES_RSA, false, null, mOnCertificateChosenListener);
        mDialogChooseCert.show();
    }
    @Override
    public void onCertificateChosen(String path, String password, X509Certificate certificate) {
        // If the path or password is empty, nothing is sent, no dialog appears and the result
        // listener is never called.
        if(!path.equals("") && !password.equals("")){
            DocumentSignSenderData sendData = new DocumentSignSenderData();
            sendData.setId(appId);
            sendData.setPassword(password);
            sendData.setPath(path);
            // The application id, key path and password travel with this fixed field name to the
            // SENT_TO_REVIEW URL.
            sendData.setName_fileId("application-fileId");
            sendData.setUrl(Data.SENT_TO_REVIEW);
            DocumentSignSender docSignSender = new DocumentSignSender(){
                @Override
                protected void onPostExecute(AsyncTaskResult<String> result) {
                    super.onPostExecute(result);
                    if (pdLoading != null ) pdLoading.dismiss();
                    String dialogText = "";
                    String dialogTittle = "";
                    // Created with empty title and text; later reassigning dialogTittle or
                    // dialogText changes nothing until setContent is called with them.
                    final DialogNotification mDialogNotification = new DialogNotification(mContext, dialogTittle, dialogText);
                    if(result.exception==null){
                        // gson is inherited from DocumentSignSender; fields are matched to
                        // ApplicationPostResult by name, so Errors must be in the reply for size()
                        // below.
                        ApplicationPostResult mApplicationPostResult = gson.fromJson(result.value, ApplicationPostResult.class);
                        // An empty Errors list counts as success, whatever the status value is.
                        if(mApplicationPostResult.Errors.size()==0) {
                            dialogTittle = mApplicationPostResult.ApplicationStatusText;
                            dialogText = mApplicationPostResult.Message;
                            if(mContext!=null) {
                                ((ActivityViewApplication) mContext).setEdited(true, mApplicationPostResult.ApplicationStatus);
                                // A "Rejected" status, in any letter case, gets the same grey
                                // colours as the error cases.
                                if(mApplicationPostResult.ApplicationStatus.equalsIgnoreCase("Rejected"))mDialogNotification.setColors(mContext.getResources().getColor(R.color.grey_light_1), mContext.getResources().getColor(R.color.grey_light_1));
                                mDialogNotification.setContent(dialogTittle, dialogText);
                            }
                        }else{
                            ArrayList<String> errors = mApplicationPostResult.Errors;
                            String errorText = "";
                            // Joins errors with ". ", for example ["A","B"] gives "A. B. ".
                            for(String e : errors){errorText+=e+". ";}
                            if(mContext!=null) {
                                mDialogNotification.setColors(mContext.getResources().getColor(R.color.grey_light_1), mContext.getResources().getColor(R.color.grey_light_1));
                                mDialogNotification.setContent("Ошибка!", errorText);
                            }
                        }
                    }else{
                        ExceptionReader exReader = new ExceptionReader();
                        // A failed task shows ExceptionReader's text for the exception, with an
                        // empty default.
                        String message = exReader.getEceptionMessage(result.exception, "");
                        mDialogNotification.setColors(mContext.getResources().getColor(R.color.grey_light_1), mContext.getResources().getColor(R.color.grey_light_1));
                        mDialogNotification.setContent("Ошибка!", message);
                    }
                    mDialogNotification.btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The caller is notified only when OK is pressed, and on every
                            // outcome, success or error, before the dialog closes.
                            if(monSendApplicationListener!=null) monSendApplicationListener.onSendApplicationResult();
                            mDialogNotification.dismiss();
                        }
                    });
                    mDialogNotification.show();
                }
            };
            docSignSender.execute(sendData);
            // execute() returns at once and onPostExecute runs later on the UI thread, so the
            // progress dialog is always shown before it is dismissed.
            if(pdLoading != null ) pdLoading.show();
        }
    }
    /**
     * Reply shape read by Gson; field names must match the JSON keys exactly.
     */
    class ApplicationPostResult{
        int ApplicationId;
        String Message;
        String ApplicationStatus;
        String ApplicationStatusText;
        ArrayList<String> Errors;
    }
}
