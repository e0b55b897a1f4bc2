package it.mimedex.iriday;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Shows the captured photo with the controls that match the output type. The host activity must
 * implement CameraPictureListener, otherwise onAttach throws.
 */
public class CameraPictureDialog extends DialogFragment implements
        View.OnClickListener {
    /** 
     * Il tag utilizzato per la classe nei messaggi di log.
     */
    private static final String TAG = DebugUtils.makeLogTag("CameraPictureDF");
    /**
     * Riceve dal dialogo l'esito della conferma della fotografia.
     * @see it.mimedex.iriday.CameraPictureDialog
     */
    public interface CameraPictureListener{
        List getDocuments();
        /**
         * Conferma una foto di articolo.
         * @param isArticleImage se salvare l'immagine come immagine dell'articolo.
         * @param isModelImage se salvare l'immagine come immagine del modello.
         */
        void onArticlePhoto(boolean isArticleImage, boolean isModelImage);
        /**
         * Conferma una foto dell'utente.
         */
        void onUserPhoto();
        /**
         * Conferma una foto allegata alla tabella indicata, con la descrizione inserita.
         */
        void onDocumentPhoto(String tableName, String description);
        /**
         * Segnala un'interazione dell'utente con il dialogo.
         */
        void onInteraction();
        /**
         * Segnala che il dialogo è stato chiuso senza conferma.
         */
        void onCancelled();
    }
    /**
     * Il listener dell'activity ospitante.
     */
    private CameraPictureListener listener;
    /**
     * A cosa servirà la foto acquisita.
     */
    private CameraActivity.CameraOutputType outputType;
    /**
     * I dati dell'immagine acquisita.
     */
    private byte[] imageBytes;
    /**
     * Se {@code true}, il dialogo è stato creato senza uno stato salvato e la descrizione non è
     * ancora stata proposta.
     */
    private boolean isFirstShow;
    /**
     * Contiene il campo di testo riservato alla descrizione della foto.
     * E' valorizzato solo per i tipi di uscita che sono allegati.
     */
    private TextView descriptionField;
    /**
     * Il watcher del campo descrizione, tolto prima di aggiungerlo di nuovo.
     */
    private TextWatcher descriptionWatcher;
    /**
     * Il pulsante di conferma del dialogo.
     */
    private Button confirmButton;
    /**
     * I controlli che decidono dove salvare l'immagine, nei casi
     * {@link it.mimedex.iriday.CameraActivity.CameraOutputType#ARTICLE_IMAGE} con modello.
     */
    private CheckBox articleCheckBox, modelCheckBox;
    /**
     * La lista dei documenti fra cui scegliere.
     */
    private List documents;
    /** Il contenitore delle viste dei documenti.
     */
    private LinearLayout documentsLayout;
    /** Le viste dei documenti, indicizzate per posizione nella lista <code>documents</code>.
     */
    private SparseArray documentViews = new SparseArray();
    /**
     * Indica se il documento scelto è di tipo modello.
     */
    private boolean chosenIsModel;
    /** Indica se l'articolo ha un modello.
     */
    private boolean hasModelArticle;
    /** La posizione del documento scelto nella lista <code>documents</code>, o {@code null} se nessuno.
     */
    private Integer chosenIndex = null;
    /**
     * Crea e mostra il dialogo per il tipo di uscita indicato.
     *
     * @param activity
     * @param imageBytes
     * @param outputType
     * @return il dialogo mostrato.
     */
    public static CameraPictureDialog showForType(Activity activity, byte[] imageBytes,
                                                  CameraActivity.CameraOutputType outputType){
        CameraPictureDialog dialogFragment = new CameraPictureDialog();
        Bundle args = new Bundle();
        // These keys must match the ones read in onCreateDialog. The arguments Bundle survives
        // recreation of the fragment.
        args.putByteArray("bitmapData", imageBytes);
        args.putSerializable("cameraOutputType", outputType);
        // Always false here, so the two save-target checkboxes stay hidden for every type shown
        // through this method.
        args.putBoolean("hasModelArticle", false);
        dialogFragment.setArguments(args);
        dialogFragment.show(activity.getFragmentManager(),
                "CameraPictureDialogFragment");

        return dialogFragment;
    }
    /**
     * Crea e mostra il dialogo per una foto di articolo.
     *
     * @param activity
     * @param imageBytes
     * @param hasModelArticle
     * @return il dialogo mostrato.
     */
    public static CameraPictureDialog showArticleImage(Activity activity, byte[] imageBytes,
                                                       boolean hasModelArticle){
        CameraPictureDialog df = new CameraPictureDialog();
        Bundle args = new Bundle();
        args.putByteArray("bitmapData", imageBytes);
        args.putSerializable("cameraOutputType", CameraActivity.CameraOutputType.ARTICLE_IMAGE);
        args.putBoolean("hasModelArticle", hasModelArticle);
        df.setArguments(args);
        df.show(activity.getFragmentManager(), "CameraPictureDialogFragment");
        return df;
    }

    /**
     * Uses descriptionField, which is set only for attachment types, so call this only for those.
     * A description of only spaces counts as empty. The error is set when the description is empty
     * and cleared otherwise.
     */
    private boolean validateDescription(){
        String description = descriptionField.getText().toString().trim();
        boolean wrongDescription = description.length()==0;
        descriptionField.setError(wrongDescription ? getString(StringIds.descriptionRequired) : null);
        return !wrongDescription;
    }
    /** Attiva o disattiva il pulsante di conferma in base alla descrizione e al documento scelto.
     * @return Vero se il pulsante è attivo.
     * @see #onStart()
     */
    private boolean updateConfirmForType(CameraActivity.CameraOutputType outputType){
        boolean enable;
        if (validateDescription()){
            // A ticket photo needs only a description. The other attachment types also need a
            // chosen document.
            enable = ((outputType == CameraActivity.CameraOutputType.TICKET_DOCUMENT_PHOTO) ||
                    (chosenIndex != null)
            );
        } else {
            enable = false;
        }
        confirmButton.setEnabled(enable);
        return enable;
    }
    /** Attiva o disattiva il pulsante di Conferma in base se uno dei controlli è attivo.
     * @return Vero se il pulsante è attivo.
     * @see #onStart()
     */
    private boolean updateConfirmEnabled(){
        // Without a model the button is always enabled. With a model, at least one of the two
        // checkboxes must be checked.
        boolean enable = !hasModelArticle || articleCheckBox.isChecked() || modelCheckBox.isChecked();
        confirmButton.setEnabled(enable);
        return enable;
    }
    /**
     * Comunica al listener la conferma secondo il tipo di uscita.
     */
    private void submit(){
        switch (outputType){
            case USER_PHOTO:
                listener.onUserPhoto();
                break;
            case ARTICLE_IMAGE:
                // Without a model the photo always goes to the article. With a model and both
                // boxes unchecked, the listener gets onCancelled instead.
                boolean articleImg = !hasModelArticle || articleCheckBox.isChecked();
                boolean modelImg = hasModelArticle && modelCheckBox.isChecked();
                if (articleImg | modelImg)
                    listener.onArticlePhoto(articleImg, modelImg);
                else
                    listener.onCancelled();
                break;
            case TICKET_DOCUMENT_PHOTO:
                String description = descriptionField.getText().toString().trim();
                // The table key is fixed, and the description is passed trimmed.
                listener.onDocumentPhoto("tTickets",
                        description);
                break;
            case DETTAGLI_LAVORO_DOCUMENT_PHOTO:
                description = descriptionField.getText().toString().trim();
                DocumentChoice document = (DocumentChoice) documents.get(chosenIndex);
                // Saved like the ticket photo, in the chosen document's table.
                listener.onDocumentPhoto(document.tableName, description);
                break;
            default:
                // Any type without a case here throws, so a new CameraOutputType needs its own
                // branch.
                throw new RuntimeException("CameraOutputType " + outputType + " non supportato");
        }
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // The listener is valid only between onAttach and onDetach, which sets it back to
            // null.
            listener = (CameraPictureListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " deve implementare CameraPictureDialogFragmentListener");
        }
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        // Back press or other cancellation reports onCancelled before the default handling runs.
        listener.onCancelled();
        super.onCancel(dialog);
    }
    /**
     * Gestisce la notifica dei click sui controlli di scelta.
     */
    @Override
    public void onClick(View view) {
        listener.onInteraction();
        int id = view.getId();
        // Every click counts as an interaction, but only the two checkboxes change the confirm
        // state.
        if (id != ResourceIds.pictureArticleCheck && id != ResourceIds.pictureModelCheck) {
            return;
        }
        updateConfirmEnabled();
    }
    /**
     * Crea la finestra di dialogo con l'anteprima della foto acquisita.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Remembered for onStart, so the default description is written only on first creation and
        // not over restored text.
        isFirstShow = savedInstanceState==null;
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        hasModelArticle = getArguments().getBoolean("hasModelArticle", false);
        imageBytes = getArguments().getByteArray("bitmapData");
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0,
                imageBytes.length);
        FrameLayout.LayoutParams lp = ImageUtils.createBitmapLayoutParams(bitmap, ExtraResourceIds.screenHeight,
                ExtraResourceIds.screenWidth);
        // Pass null as the parent view because its going in the dialog
        // layout
        View layView = inflater.inflate(LayoutIds.dialogCameraPicture, null);
        ImageView imageView = layView
                .findViewById(ResourceIds.picturePreview);
        imageView.setLayoutParams(lp);

        imageView.setImageBitmap(bitmap);
        // Rende visibile il riquadro solo se appropriato ed imposta il riferimento locale al suo controllo.
        outputType = (CameraActivity.CameraOutputType) getArguments().getSerializable("cameraOutputType");
        // The description panel is visible only for attachment types. For the others
        // descriptionField stays null.
        layView.findViewById(ResourceIds.pictureDescriptionPanel).setVisibility(outputType.isAttachment ? View.VISIBLE : View.GONE);
        if (outputType.isAttachment)
            descriptionField = layView.findViewById(ResourceIds.pictureDescription);
        articleCheckBox = layView.findViewById(ResourceIds.pictureArticleCheck);
        modelCheckBox = layView.findViewById(ResourceIds.pictureModelCheck);
        if (outputType == CameraActivity.CameraOutputType.ARTICLE_IMAGE) {
            if (hasModelArticle){
                articleCheckBox.setVisibility(View.VISIBLE);
                articleCheckBox.setOnClickListener(this);
                modelCheckBox.setVisibility(View.VISIBLE);
                modelCheckBox.setOnClickListener(this);
            }else{
                articleCheckBox.setVisibility(View.GONE);
                modelCheckBox.setVisibility(View.GONE);
            }
        }else{
            articleCheckBox.setVisibility(View.GONE);
            modelCheckBox.setVisibility(View.GONE);
        }
        // Ripristina la scelta del documento dallo stato salvato.
        chosenIndex = null;
        // chosenIsModel is restored even when no index was saved, and then defaults to false.
        if (savedInstanceState!=null) {
            if (savedInstanceState.containsKey("chosenDocumentIndex")) {
                chosenIndex = savedInstanceState.getInt("chosenDocumentIndex");
            }
            chosenIsModel = savedInstanceState.getBoolean("chosenDocumentIsModel", false);
        }
        documentsLayout = layView.findViewById(ResourceIds.pictureDocuments);
        if (outputType == CameraActivity.CameraOutputType.DETTAGLI_LAVORO_DOCUMENT_PHOTO) {
            documents = listener.getDocuments();
            if (documents != null) {
                DocumentChoiceListener documentChoiceListener = new DocumentChoiceListener();
                for (int i = 0; i < documents.size(); i++) {
                    DocumentChoice document = (DocumentChoice) documents.get(i);
                    HashMap<Boolean, DocumentViewHolder> documentMap = new HashMap<Boolean, DocumentViewHolder>();
                    documentViews.put(i, documentMap);
                    // Una riga per il documento e, se ne ha uno, una per il suo modello.
                    for (boolean isModel : new boolean[] {false, true}) {
                        if (isModel && document.modelTitle == null)
                            continue;
                        DocumentViewHolder docHolder = new DocumentViewHolder();
                        docHolder.radio = new RadioButton(getActivity());
                        docHolder.label = new TextView(getActivity());
                        docHolder.label.setText(isModel ? document.modelTitle : document.title);
                        docHolder.subtitle = new TextView(getActivity());
                        docHolder.subtitle.setText(isModel ? document.modelSubtitle : document.subtitle);
                        LinearLayout texts = new LinearLayout(getActivity());
                        texts.setOrientation(LinearLayout.VERTICAL);
                        texts.addView(docHolder.label);
                        texts.addView(docHolder.subtitle);
                        LinearLayout row = new LinearLayout(getActivity());
                        row.addView(docHolder.radio);
                        row.addView(texts);
                        documentsLayout.addView(row);
                        DocumentTag tag = new DocumentTag();
                        tag.index = i;
                        tag.isModel = isModel;
                        for (View view : new View[] {docHolder.radio, docHolder.label, docHolder.subtitle}) {
                            view.setTag(tag);
                            view.setOnClickListener(documentChoiceListener);
                        }
                        // Ripristina la scelta salvata come fa DocumentChoiceListener.
                        if (chosenIndex != null && chosenIndex == i) {
                            docHolder.radio.setChecked(chosenIsModel || !isModel);
                            boolean enable = isModel || !chosenIsModel;
                            docHolder.radio.setEnabled(enable);
                            docHolder.label.setEnabled(enable);
                            docHolder.subtitle.setEnabled(enable);
                        }
                        documentMap.put(isModel, docHolder);
                    }
                }
            }
        } else{
            // The document list is hidden for every type except the job-detail document photo.
            documentsLayout.setVisibility(View.GONE);
        }

        builder.setView(layView)
                .setPositiveButton(StringIds.confirmLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The button's enabled state is kept by updateConfirmEnabled and
                        // updateConfirmForType, so submit runs only when it is enabled.
                        submit();
                    }
                })
                .setView(layView)
                .setNegativeButton(StringIds.cancelLabel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // A button click dismisses the dialog without going through onCancel, so
                        // onCancelled is reported once either way.
                        listener.onCancelled();
                    }

                });

        Dialog dialog = builder.create();

        // Touching outside does not close the dialog. Only the buttons or a cancel such as back
        // do.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The model flag is saved only together with an index. The restore step checks for the key
        // to detect "no choice".
        if (chosenIndex!=null) {
            outState.putInt("chosenDocumentIndex", chosenIndex);
            outState.putBoolean("chosenDocumentIsModel", chosenIsModel);
        }

    }
    /**
     * Recupera il pulsante di conferma, ne aggiorna lo stato e imposta i listener del campo descrizione.
     * @see #confirmButton
     */
    @Override
    public void onStart(){
        super.onStart();
        AlertDialog buildDialog = (AlertDialog)getDialog();
        // At this point the buildDialog is created, so safe to configure it.
        if (buildDialog != null){
            // The positive button exists only once the dialog is shown, which is why it is fetched
            // here and not in onCreateDialog.
            confirmButton = buildDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        }else{
            confirmButton = null;
        }
        if (outputType==CameraActivity.CameraOutputType.ARTICLE_IMAGE)
            updateConfirmEnabled();
        else {
            if (outputType.isAttachment){
                /* Alla prima apparizione propone data e ora correnti come descrizione. */
                if (isFirstShow){
                    // Produces a 19-character text: date, an underscore, then time, in the default
                    // locale. Being non-empty, it passes validation.
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss",
                            Locale.getDefault());
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(ServerTimeClock.now());

                    descriptionField.setText(formatter.format(calendar.getTime()));
                    isFirstShow = false;
                }
                // Runs after the prefill, so the initial button state reflects the proposed
                // description.
                updateConfirmForType(outputType);
                descriptionField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Send submits only when confirmation is allowed. The action is consumed
                        // even when it is not.
                        if (actionId == EditorInfo.IME_ACTION_SEND){
                            if (updateConfirmForType(outputType)) {
                                submit();
                            }
                            return true;
                        }
                        return false;
                    }
                });
                descriptionField.removeTextChangedListener(descriptionWatcher);
                descriptionField.addTextChangedListener(descriptionWatcher = new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    public void onTextChanged(CharSequence ss, int start, int before, int count) {
                    }
                    // Ad ogni modifica del testo ne verifica la validità.
                    @Override
                    public void afterTextChanged(Editable s) {
                        listener.onInteraction();
                        // Shows or clears the field error and enables the confirm button to match.
                        updateConfirmForType(outputType);
                    }
                });
            }
        }
    }
    /** Gestisce i click sulle viste di scelta del documento.
     */
    private class DocumentChoiceListener implements View.OnClickListener {
        @Override public void onClick(View view){
            listener.onInteraction();
            DocumentTag tag = (DocumentTag) view.getTag();
            // The previous choice is kept so its views can be reset only when a different document
            // is picked.
            Integer lastChosenIndex = chosenIndex;
            chosenIndex = tag.index;
            chosenIsModel = tag.isModel;
            // Deseleziona e riabilita le viste del documento scelto in precedenza.
            if (lastChosenIndex != null){
                if (chosenIndex==null || !chosenIndex.equals(lastChosenIndex)){
                    HashMap<Boolean, DocumentViewHolder> documentMap = (HashMap<Boolean,
                            DocumentViewHolder>) documentViews.get(lastChosenIndex);
                    for (DocumentViewHolder docHolder : documentMap.values()){
                        docHolder.radio.setChecked(false);
                        docHolder.radio.setEnabled(true);
                        docHolder.label.setEnabled(true);
                        docHolder.subtitle.setEnabled(true);
                    }
                }

            }
            // Aggiorna selezione e abilitazione delle viste del documento scelto.
            if (chosenIndex!=null) {
                HashMap<Boolean, DocumentViewHolder> documentMap = (HashMap<Boolean,
                        DocumentViewHolder>) documentViews.get(chosenIndex);
                for (Boolean viewType : documentMap.keySet()){
                    DocumentViewHolder docHolder = documentMap.get(viewType);
                    // Picking the model entry checks every view of that document and enables only
                    // the view keyed true. Picking the other entry checks only the view keyed
                    // false and enables all of them.
                    docHolder.radio.setChecked(chosenIsModel || !viewType);
                    boolean enable = viewType || !chosenIsModel;
                    docHolder.radio.setEnabled(enable);
                    docHolder.label.setEnabled(enable);
                    docHolder.subtitle.setEnabled(enable);
                }
            }
            updateConfirmForType(outputType);
        }
    }
    /** Memorizza i riferimenti relativi ad una vista corrispondente ad un
     * documento.
     */
    private class DocumentViewHolder{
        TextView label, subtitle;
        RadioButton radio;
    }
    /** Tag associato alla vista di scelta di un documento.
     */
    private class DocumentTag{
        /**
         * index points into both documents and documentViews. isModel tells which of the
         * document's two views was tapped.
         */
        int index;
        boolean isModel;
    }
    /** Un documento a cui allegare la foto, letto da documentJson: la tabella e i testi delle sue
     * righe. Senza modelTitle la riga del modello non viene mostrata.
     */
    static class DocumentChoice{
        String tableName;
        String title, subtitle;
        String modelTitle, modelSubtitle;
    }
}
