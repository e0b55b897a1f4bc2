package it.mimedex.iriday;

/**
 * Each field copies its R.layout id when the class is initialised. Field names do not always match
 * the file; confirmDialogLayout points to dialog_confirm.
 */
public abstract class LayoutIds {

    /**
     * Renaming or deleting a layout resource breaks compilation here, so update the matching field
     * at the same time. The fields are non-final and public, so a caller could swap in a different
     * layout globally.
     */
    public static int toolsSelectionRow = R.layout.tools_selection_row;
    public static int toolsHistoryRow = R.layout.tools_history_row;
    public static int toolsSearchRow = R.layout.tools_search_row;
    public static int macsSearchRow = R.layout.macs_search_row;
    public static int hoursTypesRow = R.layout.hours_types_row;
    public static int boxesSearchRow = R.layout.boxes_search_row;
    public static int worlistPanelMainInfo = R.layout.worlist_panel_main_info;
    public static int worlistDetailRow = R.layout.worlist_detail_row;
    public static int worklistPanelInfoArticolo = R.layout.worklist_panel_info_articolo;
    public static int worklistPanelFindArticolo = R.layout.worklist_panel_find_articolo;
    public static int worklistPanelBegin = R.layout.worklist_panel_begin;
    public static int worklistPanelConcRelated = R.layout.worklist_panel_conc_related;
    public static int activityMain = R.layout.activity_main;
    public static int customPanelButtons = R.layout.custom_panel_buttons;
    public static int dialogMessage = R.layout.dialog_message;
    public static int dialogSingleField = R.layout.dialog_single_field;
    public static int dialogList = R.layout.dialog_list;
    public static int dialogSingleSet = R.layout.dialog_single_set;
    public static int dialogListList = R.layout.dialog_list_list;
    public static int filterMachinesDialog = R.layout.filter_machines_dialog;
    public static int machinesSearchHeader = R.layout.machines_search_header;
    public static int etichetteSearchDialog = R.layout.etichette_search_dialog;
    public static int etichetteArticlePanel = R.layout.etichette_article_panel;
    public static int etichetteMainPanel = R.layout.etichette_main_panel;
    public static int etichetteBatchPanel = R.layout.etichette_batch_panel;
    /**
     * ConfirmDialogFragment inflates this layout and expects TextViews with
     * ResourceIds3.dialogTitleView and ResourceIds3.dialogMessageView inside it.
     */
    public static int confirmDialogLayout = R.layout.dialog_confirm;
    public static int dialogPassword = R.layout.dialog_password;
    public static int etichetteOperationRow = R.layout.etichette_operation_row;
    public static int filterArticlesDialog = R.layout.filter_articles_dialog;
    public static int filterDescriptionsDialog = R.layout.filter_descriptions_dialog;
    public static int schedePersonalDailyworksArticle = R.layout.schede_personal_dailyworks_article;
    public static int schedePersonalDailyworksMachine = R.layout.schede_personal_dailyworks_machine;
    public static int datamatrixSearchRow = R.layout.datamatrix_search_row;
    public static int datamatrixCodeRow = R.layout.datamatrix_code_row;
    public static int setupWizardServices = R.layout.setup_wizard_services;
    public static int splashscreen = R.layout.splashscreen;
    public static int datamatrixDetailPanel = R.layout.datamatrix_detail_panel;
    public static int datamatrixMainPanel = R.layout.datamatrix_main_panel;

}
