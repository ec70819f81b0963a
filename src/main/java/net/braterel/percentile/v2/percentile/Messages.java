/*
 * Holds the translatable user-interface texts of the percentile package as public static String
 * fields that Eclipse's NLS mechanism fills in. When the class is first loaded, its static
 * initializer calls NLS.initializeMessages with the bundle base name. NLS then reads the matching
 * properties file and assigns each value to the field whose name equals the key. Other classes
 * read a field such as Messages.BMIView_title directly, so each text is fixed for the locale in
 * effect when the class is loaded.
 */
package net.braterel.percentile.v2.percentile;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS gives access to initializeMessages; the class has no behaviour beyond that static
 * initialization.
 */
public class Messages extends NLS {
	/**
	 * Dotted base name resolved on the class path, so NLS looks for
	 * net/braterel/percentile/v2/percentile/messages.properties plus locale-suffixed variants of
	 * it; changing this value without moving those files leaves every field below without its
	 * text.
	 */
	private static final String BUNDLE_NAME = "net.braterel.percentile.v2.percentile.messages"; //$NON-NLS-1$

	/**
	 * Every field is assigned by reflection from the key with exactly the same name, so fields
	 * must stay public, static, non-final Strings, and renaming one means renaming its key in each
	 * properties file too; a field that finds no key gets a placeholder text naming that key
	 * rather than null.
	 */
	public static String AbstractChartAction_LaengeVaterMutter;

	/**
	 * Fields are grouped by the prefix before the underscore; the prefix is only part of the key
	 * name and creates no link to any class, so a text used from a new place still needs its own
	 * field and key here.
	 */
	public static String AbstractGraphicalView_title;
	public static String AbstractGraphicalView_boy;
	public static String AbstractGraphicalView_girl;
	public static String AbstractGraphicalView_source_right;
	public static String AbstractGraphicalView_source_left_0_5;
	public static String AbstractGraphicalView_source_left_5_18;
	public static String AbstractGraphicalView_source_left_head;
	public static String AbstractGraphicalView_xaxis;
	public static String AbstractGraphicalView_monthActionLabel;
	public static String AbstractGraphicalView_monthTooltip;
	public static String AbstractGraphicalView_yearActionLabel;
	public static String AbstractGraphicalView_yearToolTip;

	/**
	 * The five chart-view groups (BMIView, GrowthRateView, HeadView, LengthView, WeightView) each
	 * use the same four suffixes filename, title, tooltip and yaxis, so another chart view would
	 * add the same four fields and keys.
	 */
	public static String BMIView_filename;
	public static String BMIView_title;
	public static String BMIView_tooltip;
	public static String BMIView_yaxis;

	/**
	 * Values are stored exactly as read; any {0}-style argument in a text is only substituted when
	 * code passes the field through NLS.bind, and the numbered pairs ending in 1 and 2 remain two
	 * independent keys.
	 */
	public static String ChecklistImporter_ErrorMsg_DateiNichtGefunden1;
	public static String ChecklistImporter_ErrorMsg_DateiNichtGefunden2;
	public static String ChecklistImporter_FehlerImportFormulare;
	public static String ChecklistImporter_FehlerImportFragen;
	public static String ChecklistImporter_MonitorBeginnImport;
	public static String ChecklistImporter_MonitorBeginnInitialisierung;
	public static String ChecklistImporter_MonitorTaskFragen;
	public static String ChecklistImporter_MonitorTaskImport;
	public static String ChecklistImporter_TitelFehlerCSVImport;
	
	public static String ChecklistView_ActionCSVImportieren;
	public static String ChecklistView_ActionNeuerFragebogen;
	public static String ChecklistView_ActionToolTipCSVImportieren;
	public static String ChecklistView_ActionToolTipNeuerFragebogen;
	/**
	 * Lookup is by exact name, so the properties key must use this same spelling; changing the
	 * spelling here alone leaves the field with the placeholder text.
	 */
	public static String ChecklistView_DialgoDatumNeuerFragebogen;
	public static String ChecklistView_DialogFormularExistiertNeu;
	public static String ChecklistView_DialogMsgKonsErstellen;
	public static String ChecklistView_DialogNeuesFormular;
	public static String ChecklistView_DialogTextKonsErstellen1;
	public static String ChecklistView_DialogTextKonsErstellen2;
	public static String ChecklistView_DialogTitleBemerkung;
	public static String ChecklistView_DialogHintBemerkung;
	public static String ChecklistView_DialogTitleDatumNeuerFragebogen;
	public static String ChecklistView_DialogTitleKonsErstellen;
	public static String ChecklistView_DialogButtonCancel;
	public static String ChecklistView_RemarkSaveErrorTitle;
	public static String ChecklistView_RemarkSaveErrorText;
	public static String ChecklistView_ErrorFormularDatumExistiert;
	public static String ChecklistView_ErrorFragebogenErstellen;
	public static String ChecklistView_ErrorKonsTextKeinFallKeinPatient;
	public static String ChecklistView_ErrorKonsTitleKeinFallKeinPatient;
	public static String ChecklistView_ErrorMsgFallPatient;
	public static String ChecklistView_ErrorMsgKonsFallPatient;
	public static String ChecklistView_ErrorTitleFallPatient;
	public static String ChecklistView_ErrorTitleKonsFallPatient;
	public static String ChecklistView_FehlerFragebogenErstellenKeinForm1;
	public static String ChecklistView_FehlerFragebogenErstellenKeinForm2;
	public static String ChecklistView_FehlerFragebogenErstellenMehrereForm1;
	public static String ChecklistView_FehlerFragebogenErstellenMehrereForm2;
	public static String ChecklistView_FormularTitleDatum;
	public static String ChecklistView_InfoMsgCSVImportErfolgreich;
	public static String ChecklistView_InfoMsgCSVImportFehler;
	public static String ChecklistView_InfoMsgKeinFall;
	public static String ChecklistView_InfoTitelCSVImport;
	public static String ChecklistView_InfoTitleKeinFall;
	public static String ChecklistView_KeineDaten;
	public static String ChecklistView_KeinPatient;
	public static String ChecklistView_KonsBeginBemerkung;
	public static String ChecklistView_KonsBemerkung;
	public static String ChecklistView_KonsEndeBemerkung;
	public static String ChecklistView_KonsMsgBemerkung;

	/**
	 * The edit-remark group has error, label and tooltip texts but no AskTitle/AskText pair,
	 * unlike the three delete groups that follow.
	 */
	public static String ChecklistView_editRemarkActionErrorTitle;
	public static String ChecklistView_editRemarkActionErrorText;
	public static String ChecklistView_editRemarkActionLabel;
	public static String ChecklistView_editRemarkActionTooltip;
	
	/**
	 * Each delete group adds an AskTitle/AskText pair next to its ErrorTitle/ErrorText pair, so
	 * confirmation and failure messages are translated separately.
	 */
	public static String ChecklistView_deleteRemarkActionErrorTitle;
	public static String ChecklistView_deleteRemarkActionErrorText;
	public static String ChecklistView_deleteRemarkActionAskTitle;
	public static String ChecklistView_deleteRemarkActionAskText;
	public static String ChecklistView_deleteRemarkActionLabel;
	public static String ChecklistView_deleteRemarkActionTooltip;
	
	public static String ChecklistView_deleteLink2KonsActionErrorTitle;
	public static String ChecklistView_deleteLink2KonsActionErrorText;
	public static String ChecklistView_deleteLink2KonsActionAskTitle;
	public static String ChecklistView_deleteLink2KonsActionAskText;
	public static String ChecklistView_deleteLink2KonsActionLabel;
	public static String ChecklistView_deleteLink2KonsActionTooltip;

	public static String ChecklistView_deleteChecklistInstanceActionErrorTitle;
	public static String ChecklistView_deleteChecklistInstanceActionErrorText;
	public static String ChecklistView_deleteChecklistInstanceActionAskTitle;
	public static String ChecklistView_deleteChecklistInstanceActionAskText;
	public static String ChecklistView_deleteChecklistInstanceActionLabel;
	public static String ChecklistView_deleteChecklistInstanceActionTooltip;
	
	/**
	 * Labels for the measurement values, with separate EditDialog and NewDialog variants of the
	 * title, message and text, each its own key.
	 */
	public static String EditPercentileDialog_BMI;
	public static String EditPercentileDialog_Datum;
	public static String EditPercentileDialog_EditDialogMessage;
	public static String EditPercentileDialog_EditDialogText;
	public static String EditPercentileDialog_EditDialogTitle;
	public static String EditPercentileDialog_Gewicht;
	public static String EditPercentileDialog_Kopfumfang;
	public static String EditPercentileDialog_Laenge;
	public static String EditPercentileDialog_Liegend;
	public static String EditPercentileDialog_NewDialogMessage;
	public static String EditPercentileDialog_NewDialogText;
	public static String EditPercentileDialog_NewDialogTitle;
	public static String EditPercentileDialog_Stehend;
	/**
	 * The lowercase p in this prefix is part of the key, and lookup is case-sensitive, so the
	 * properties entry must be spelled the same way.
	 */
	public static String EditpercentileDialog_GrowthRate;

	public static String ExportChartAction_allFiles;
	public static String ExportChartAction_errorExport;
	public static String ExportChartAction_exportTitle;
	public static String ExportChartAction_exportTooltip;
	public static String ExportChartAction_pngFiles;

	public static String GrowthRateView_filename;
	public static String GrowthRateView_title;
	public static String GrowthRateView_tooltip;
	public static String GrowthRateView_yaxis;

	public static String HeadView_filename;
	public static String HeadView_title;
	public static String HeadView_tooltip;
	public static String HeadView_yaxis;

	public static String LengthView_filename;
	public static String LengthView_title;
	public static String LengthView_tooltip;
	public static String LengthView_yaxis;

	public static String PercentileChecklist_DBError;
	public static String PercentileChecklist_DBErrorTable;
	
	public static String PercentileDataAccess_platzhalter_description;
	public static String PercentileDataAccess_platzhalter_name;
	
	/**
	 * Apart from ChecklistView this is the largest group: column headers, action labels with their
	 * tooltips, and paired Label/UnitLabel entries that are translated independently.
	 */
	public static String PercentiledatenView_alterEffektivLabel;
	public static String PercentiledatenView_alterKorrigiertLabel;
	public static String PercentiledatenView_alterskorrekturLabel;
	public static String PercentiledatenView_alterskorrekturUnitLabel;
	public static String PercentiledatenView_bmiHeader;
	public static String PercentiledatenView_datumHeader;
	public static String PercentiledatenView_deleteActionLabel;
	public static String PercentiledatenView_deleteTooltip;
	public static String PercentiledatenView_editActionLabel;
	public static String PercentiledatenView_editTooltip;
	public static String PercentiledatenView_headHeader;
	public static String PercentiledatenView_jahre;
	public static String PercentiledatenView_keinPatientMessage;
	public static String PercentiledatenView_laengeMutterLabel;
	public static String PercentiledatenView_laengeMutterUnitLabel;
	public static String PercentiledatenView_laengeVaterLabel;
	public static String PercentiledatenView_laengeVaterUnitLabel;
	public static String PercentiledatenView_lengthHeader;
	public static String PercentiledatenView_newDataActionLabel;
	public static String PercentiledatenView_newDataTooltip;
	public static String PercentiledatenView_weightHeader;
	
	public static String PercentilePatientData_AlterskorrekturInJahrMonatTag;
	
	public static String PercentilePersistentObject_createErrorDetail;
	public static String PercentilePersistentObject_createErrorTitle;
	
	public static String PrintChartAction_Alterskorrektur;
	public static String PrintChartAction_author;
	public static String PrintChartAction_printTitle;
	public static String PrintChartAction_printTooltip;
	public static String PrintChartAction_subject;
	
	public static String RefDataImporter_directoryDialogMessage;
	public static String RefDataImporter_ImportToolTip;
	public static String RefDataImporter_messageBerechneBMI;
	public static String RefDataImporter_messageDeleteOldData;
	public static String RefDataImporter_messageImport;
	public static String RefDataImporter_messageRefDataImport;

	public static String WeightView_filename;
	public static String WeightView_title;
	public static String WeightView_tooltip;
	public static String WeightView_yaxis;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class cannot be instantiated from outside; all its state is static and set by
	 * the bundle load.
	 */
	private Messages() {}
}
