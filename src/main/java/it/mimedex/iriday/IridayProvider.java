/*
 * Exposes one local SQLite database through Android's ContentProvider interface, with the UriRoute
 * enum mapping each URI path to a table, a view, a join expression or a special operation. A
 * static UriMatcher and a SparseArray turn an incoming URI into its route code and then back into
 * the enum constant. query, insert, update, delete and bulkInsert either run generic SQLite calls
 * on the route's target or hand off to dedicated upsert and purge routines. Those routines read
 * the current row first, so a timestamp or version number decides whether incoming data replaces
 * local data. call runs maintenance commands on the same database.
 */
package it.mimedex.iriday;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Every entry point asks databaseHelper, created in onCreate, for its writable database.
 * applyBatch and bulkInsert open a transaction on that database and then call back into the
 * insert, update and delete methods here. They rely on the helper returning the same database
 * object each time, so that the nested writes fall inside the outer transaction.
 */
public class IridayProvider extends ContentProvider {
    /**
     * Each constant binds three things: a numeric match code, the last path segment of its content
     * URI, and a target. query, delete, bulkInsert and the default insert and update branches use
     * the target as the SQL table or FROM clause. Codes must be unique because they key both the
     * UriMatcher and routesByCode; a repeated code would make the later constant silently replace
     * the earlier one in routesByCode. Constants with an empty target, or whose target merely
     * repeats the path, are meant for the dedicated cases in the switch statements.
     */
    public enum UriRoute {
        /**
         * CALL has no table behind it. delete executes the selection text as a statement for this
         * route, while query and update reject it with UnsupportedOperationException.
         */
        CALL(0, "call", ""),

        /**
         * RAW_QUERY treats the selection argument as a complete SQL statement: query runs it
         * through rawQuery with no bind arguments, and delete runs it through execSQL. Its target
         * text is never used as a table name.
         */
        RAW_QUERY(10, "rawQuery", "rawQuery"),

        /**
         * Debug reads tArticles through the generic query branch; no case in the switch statements
         * treats this route specially.
         */
        DEBUG(90, "Debug", "tArticles"),
        /**
         * The target here is a join, so each row pairs an attendance with its user. Projections
         * and selections must qualify column names present in both tables, such as _id, with
         * tAttendances or tUsers, or SQLite rejects them as ambiguous.
         */
        DUMP_PRESENZE_UTENTI(91, "presenzeUtentiPath", "tAttendances JOIN tUsers ON tUsers._id = tAttendances.UserId"),

        /**
         * From here down to CUSTOM_OPERATIONS each route names a single table or view, and the
         * path equals that name. Generic query, insert, update, delete and bulkInsert operate on
         * it directly, with the caller's selection and selection arguments passed through
         * unchanged.
         */
        ERRORS(100, "tErrors", "tErrors"),
        DELETED(101, "tDeleted", "tDeleted"),
        USERS(104, "tUsers", "tUsers"),
        USERS_WRAP(105, "vUsersWrap", "vUsersWrap"),
        USER_SETTINGS(106, "tUserSettings", "tUserSettings"),
        IMAGES(110, "tImages", "tImages"),
        ATTENDANCE_GEOLOCATIONS(115, "tAttendanceGeoLocations", "tAttendanceGeoLocations"),
        ATTENDANCES(120, "tAttendances", "tAttendances"),
        USER_ROLES(125, "tUserRoles", "tUserRoles"),
        UNITS(130, "tUnits", "tUnits"),
        UNIT_DESCRIPTIONS(131, "tUnitDescriptions", "tUnitDescriptions"),
        STOP_CAUSALS(135, "tStopCausals", "tStopCausals"),
        STOP_CAUSAL_DESCRIPTIONS(136, "tStopCausalDescriptions", "tStopCausalDescriptions"),
        MACHINE_TYPES(140, "tMachineTypes", "tMachineTypes"),
        MACHINES(149, "tMachines", "tMachines"),
        MACHINES_WRAP(150, "vMachinesWrap", "vMachinesWrap"),
        MACHINE_DESCRIPTIONS(151, "tMachineDescriptions", "tMachineDescriptions"),
        MACHINE_TYPES_FOR_MACHINE_SCOPES(152, "tMachineTypesForMachineScopes", "tMachineTypesForMachineScopes"),
        MACHINE_UNAVAILABILITIES(155, "tMachineUnavailabilities", "tMachineUnavailabilities"),
        CONTACTS(160, "tContacts", "tContacts"),
        ARTICLES(165, "tArticles", "tArticles"),
        ARTICLE_DESCRIPTIONS(166, "tArticleDescriptions", "tArticleDescriptions"),
        BOM(170, "tBom", "tBom"),
        ARTICLE_STAGE_GROUPS(175, "tArticleStageGroups", "tArticleStageGroups"),
        ARTICLE_STAGE_GROUPS_FOR_ARTICLE_STAGES(176, "tArticleStageGroupsForArticleStages", "tArticleStageGroupsForArticleStages"),
        ARTICLE_STAGES(180, "tArticleStages", "tArticleStages"),
        ARTICLE_STAGE_DESCRIPTIONS(181, "tArticleStageDescriptions", "tArticleStageDescriptions"),
        STAGE_DESCRIPTIONS(190, "tStageDescriptions", "tStageDescriptions"),
        SCHEDULED_ACTIVITIES(195, "tScheduledActivities", "tScheduledActivities"),
        ARTICLE_STAGE_EVENTS(200, "tArticleStageEvents", "tArticleStageEvents"),
        ARTICLE_STAGE_REQUESTED_EVENTS(205, "tArticleStageRequestedEvents", "tArticleStageRequestedEvents"),
        ARTICLE_STAGE_PRODUCED_QUANTITIES(210, "tArticleStageProducedQuantities", "tArticleStageProducedQuantities"),
        ACTUAL_ACTIVITIES(220, "tActualActivities", "tActualActivities"),
        ACTUAL_ACTIVITY_TEAMS(221, "tActualActivityTeams", "tActualActivityTeams"),
        /**
         * Targets starting with v are views. The generic query branch reads them like tables;
         * whether a write through one of them succeeds depends on how the schema defines that
         * view.
         */
        PRODUCTION_ORDER_STATES(230, "vProductionOrderStates", "vProductionOrderStates"),
        ARTICLE_STATES(240, "vArticleStates", "vArticleStates"),
        ARTICLE_STAGE_STATES(250, "vArticleStageStates", "vArticleStageStates"),
        ARTICLE_STAGE_SYNC(270, "vArticleStageSync", "vArticleStageSync"),
        MIN_SCHEDULED_START_TIME(280, "vMinScheduledStartTime", "vMinScheduledStartTime"),
        ORDER_GROUPS(290, "tOrderGroups", "tOrderGroups"),
        ORDERS(300, "tOrders", "tOrders"),
        ORDER_ARTICLES(310, "tOrderArticles", "tOrderArticles"),
        ORDER_STATES(320, "vOrderStates", "vOrderStates"),
        CONTACT_STATES(330, "vContactStates", "vContactStates"),
        REJECTED_CAUSALS(340, "tRejectedCausals", "tRejectedCausals"),
        REJECTED_CAUSAL_DESCRIPTIONS(350, "tRejectedCausalDescriptions", "tRejectedCausalDescriptions"),
        REJECTED_CAUSALS_FOR_STAGES(360, "tRejectedCausalsForStages", "tRejectedCausalsForStages"),
        REJECTED_CAUSALS_FOR_ARTICLE_TYPES(365, "tRejectedCausalsForArticleTypes", "tRejectedCausalsForArticleTypes"),
        ARTICLE_STAGE_REJECTED_QUANTITIES(370, "tArticleStageRejectedQuantities", "tArticleStageRejectedQuantities"),
        QUALITY_CONTROL_GROUPS(380, "tQualityControlGroups", "tQualityControlGroups"),
        QUALITY_CONTROL_GROUP_DESCRIPTIONS(390, "tQualityControlGroupDescriptions", "tQualityControlGroupDescriptions"),
        QUALITY_CONTROL_GROUPS_FOR_USERS(400, "tQualityControlGroupsForUsers", "tQualityControlGroupsForUsers"),
        QUALITY_CONTROLS(410, "tQualityControls", "tQualityControls"),
        QUALITY_CONTROL_DESCRIPTIONS(420, "tQualityControlDescriptions", "tQualityControlDescriptions"),
        QUALITY_CONTROLS_FOR_ARTICLE_STAGES(430, "tQualityControlsForArticleStages", "tQualityControlsForArticleStages"),
        QUALITY_CONTROL_RECORDS(440, "tQualityControlRecords", "tQualityControlRecords"),
        QUALITY_CONTROL_VALUES(450, "tQualityControlValues", "tQualityControlValues"),
        QUALITY_CONTROL_GROUP_LAST_RESULTS(460, "vLastQualityGroupLastResults", "vLastQualityGroupLastResults"),
        QUALITY_CONTROL_RECORD_RESULTS(470, "vLastQualityRecordResults", "vLastQualityRecordResults"),
        ATTRIBUTES(480, "tAttributes", "tAttributes"),
        ATTRIBUTE_DESCRIPTIONS(490, "tAttributeDescriptions", "tAttributeDescriptions"),
        ATTRIBUTE_CHOICES(500, "tAttributeChoices", "tAttributeChoices"),
        ATTRIBUTE_CHOICE_DESCRIPTIONS(510, "tAttributeChoiceDescriptions", "tAttributeChoiceDescriptions"),
        ATTRIBUTE_SELECTED_CHOICES(520, "tAttributeSelectedChoices", "tAttributeSelectedChoices"),
        ATTRIBUTE_SELECTED_CHOICES_SK(521, "tAttributeSelectedChoicesSk", "tAttributeSelectedChoicesSk"),
        ATTRIBUTE_VALUES(530, "tAttributeValues", "tAttributeValues"),
        ATTRIBUTE_VALUES_SK(531, "tAttributeValuesSk", "tAttributeValuesSk"),
        DOCUMENTS(540, "tDocuments", "tDocuments"),
        ARTICLE_STAGE_TOTAL_PRODUCED_QUANTITIES(550, "vArticleStageTotalProducedQuantities", "vArticleStageTotalProducedQuantities"),
        ARTICLE_STAGE_TOTAL_REJECTED_QUANTITIES(560, "vArticleStageTotalRejectedQuantities", "vArticleStageTotalRejectedQuantities"),
        ARTICLE_PRODUCED_QUANTITIES(580, "vArticleProducedQuantities", "vArticleProducedQuantities"),
        MACHINE_STATES(590, "vMachineStates", "vMachineStates"),
        ARTICLE_STAGE_TARGETS_X(600, "tArticleStageTargets", "tArticleStageTargets"),
        ARTICLE_STAGE_TARGETS_WRAP(601, "vArticleStageTargetsWrap", "vArticleStageTargetsWrap"),
        ARTICLE_STAGE_LINKS(610, "tArticleStageLinks", "tArticleStageLinks"),
        ARTICLE_REJECTED_QUANTITIES(630, "tArticleRejectedQuantities", "tArticleRejectedQuantities"),
        COMPONENT_USED_QUANTITIES(640, "tComponentUsedQuantities", "tComponentUsedQuantities"),
        GROUP_COMMON_MDDEL_COMPONENTS(650, "vGroupCommonModelComponents", "vGroupCommonModelComponents"),
        ARTICLE_REJECTED_ON_PROCESS_TOTAL_QUANTITIES(680, "vArticleRejectedOnProcessQuantities", "vArticleRejectedOnProcessQuantities"),
        ARTICLE_REJECTED_AFTER_TOTAL_QUANTITIES(690, "vArticleRejectedAfterQuantities", "vArticleRejectedAfterQuantities"),
        COMPONENT_BY_ARTICLE_STAGE_TOTAL_REJECTED_QUANTITIES(710, "vComponentByArticleStageTotalRejectedQuantities", "vComponentByArticleStageTotalRejectedQuantities"),
        COMPONENT_BY_PARENT_TOTAL_REJECTED_QUANTITIES(720, "vComponentByParentTotalRejectedQuantities", "vComponentByParentTotalRejectedQuantities"),
        ARTICLE_STAGE_MACHINE_PRIORITIES(730, "tArticleStageMachinePriorities", "tArticleStageMachinePriorities"),
        ARTICLE_STAGE_USER_PRIORITIES(740, "tArticleStageUserPriorities", "tArticleStageUserPriorities"),
        ARTICLE_USER_PRIORITIES(750, "vArticleUserPriorities", "vArticleUserPriorities"),
        PRODUCTION_ORDER_USER_PRIORITIES(760, "vProductionOrderUserPriorities", "vProductionOrderUserPriorities"),
        ORDER_USER_PRIORITIES(770, "vOrderUserPriorities", "vOrderUserPriorities"),
        CONTACT_USER_PRIORITIES(780, "vContactUserPriorities", "vContactUserPriorities"),
        ARTICLE_STAGE_ACTIVE_USERS(790, "vArticleStageActiveUsers", "vArticleStageActiveUsers"),
        ARTICLE_ACTIVE_USERS(800, "vArticleActiveUsers", "vArticleActiveUsers"),
        PRODUCTION_ORDER_ACTIVE_USERS(810, "vProductionOrderActiveUsers", "vProductionOrderActiveUsers"),
        ORDER_ACTIVE_USERS(820, "vOrderActiveUsers", "vOrderActiveUsers"),
        CONTACT_ACTIVE_USERS(830, "vContactActiveUsers", "vContactActiveUsers"),
        TOOLS_FOR_MACHINES_X(840, "tToolsForMachines", "tToolsForMachines"),
        TOOLS_FOR_MACHINES_WRAP(841, "vWrapToolsForMachinesWrap", "vWrapToolsForMachinesWrap"),
        USER_MACHINE_PAIRINGS(850, "vUserMachinePairings", "vUserMachinePairings"),
        PRINTERS(860, "tPrinters", "tPrinters"),
        STORES(870, "tStores", "tStores"),
        STORE_DESCRIPTIONS(880, "tStoreDescriptions", "tStoreDescriptions"),
        STORE_MOVEMENTS(890, "tStoreMovements", "tStoreMovements"),
        LOTS(900, "tLots", "tLots"),
        STORE_STOCKS(910, "tStoreStocks", "tStoreStocks"),
        VSTORE_STOCKS(911, "vStoreStocks", "vStoreStocks"),
        VARTICLE_STOCKS(912, "vArticleStocks", "vArticleStocks"),
        ARTICLE_STAGE_REQUIRED_QUANTITIES(920, "tArticleStageRequiredQuantities", "tArticleStageRequiredQuantities"),
        PICKING_LISTS(930, "tPickingLists", "tPickingLists"),
        PICKED_COMPONENT_BY_ARTICLE_STAGE_TOTAL_QUANTITIES(940, "vPickedComponentByArticleStageTotalQuantities", "vPickedComponentByArticleStageTotalQuantities"),
        PICKED_COMPONENT_BY_PARENT_TOTAL_QUANTITIES(941, "vPickedComponentByParentTotalQuantities", "vPickedComponentByParentTotalQuantities"),
        NOTIFICATIONS(950, "tNotifications", "tNotifications"),
        NOTIFICATION_TARGET_USERS(960, "tNotificationTargetUsers", "tNotificationTargetUsers"),
        NOTIFICATION_USER_SERVER_DATA(970, "tNotificationUserServerData", "tNotificationUserServerData"),
        VNOTIFICATION_USER_SERVER_DATA(980, "vNotificationUserServerData", "vNotificationUserServerData"),
        ARTICLE_STAGES_FOR_EQUIPMENTS(990, "tArticleStagesForEquipments", "tArticleStagesForEquipments"),
        ACTUAL_ACTIVITIES_FOR_EQUIPMENTS_SERIAL_NUMBERS(1000, "tActualActivitiesForEquipmentSerialNumbers", "tActualActivitiesForEquipmentSerialNumbers"),
        PERIODS(1010, "tPeriods", "tPeriods"),
        MAINTENANCE_TYPES(1030, "tMaintenanceTypes", "tMaintenanceTypes"),
        MAINTENANCE_TYPE_DESCRIPTIONS(1040, "tMaintenanceTypeDescriptions", "tMaintenanceTypeDescriptions"),
        MAINTENANCE_FOR_MACHINES(1050, "tMaintenanceForMachines", "tMaintenanceForMachines"),
        MAINTENANCE_MACHINE_DENORMS(1060, "tMaintenanceMachineDenorms", "tMaintenanceMachineDenorms"),
        MAINTENANCE_MACHINE_LAST_REPORT_DENORMS(1065, "tMaintenanceMachineLastReportDenorms", "tMaintenanceMachineLastReportDenorms"),
        MAINTENANCE_MACHINE_SESSIONS(1070, "tMaintenanceMachineSessions", "tMaintenanceMachineSessions"),
        MAINTENANCE_MACHINE_REPORTS(1080, "tMaintenanceMachineReports", "tMaintenanceMachineReports"),
        MAINTENANCE_FOR_SERIAL_NUMBERS(1090, "tMaintenanceForSerialNumbers", "tMaintenanceForSerialNumbers"),
        MAINTENANCE_SERIAL_NUMBER_DENORMS(1100, "tMaintenanceSerialNumberDenorms", "tMaintenanceSerialNumberDenorms"),
        MAINTENANCE_SERIAL_NUMBER_LAST_REPORT_DENORMS(1105, "tMaintenanceSerialNumberLastReportDenorms", "tMaintenanceSerialNumberLastReportDenorms"),
        MAINTENANCE_SERIAL_NUMBER_SESSIONS(1110, "tMaintenanceSerialNumberSessions", "tMaintenanceSerialNumberSessions"),
        MAINTENANCE_SERIAL_NUMBER_REPORTS(1120, "tMaintenanceSerialNumberReports", "tMaintenanceSerialNumberReports"),
        EXPERTISE_AREAS(1130, "tExpertiseAreas", "tExpertiseAreas"),
        EXPERTISE_AREA_DESCRIPTIONS(1140, "tExpertiseAreaDescriptions", "tExpertiseAreaDescriptions"),
        USER_EXPERTISE_AREAS(1150, "tUserExpertiseAreas", "tUserExpertiseAreas"),
        USER_EXPERTISE_AREA_SELECTED(1160, "localUserExpertiseAreaSelected", "localUserExpertiseAreaSelected"),
        QUIZZES(1170, "tQuizzes", "tQuizzes"),
        QUIZ_DESCRIPTIONS(1180, "tQuizDescriptions", "tQuizDescriptions"),
        QUIZ_TOPICS(1190, "tQuizTopics", "tQuizTopics"),
        QUIZ_TOPIC_DESCRIPTIONS(1200, "tQuizTopicDescriptions", "tQuizTopicDescriptions"),
        QUIZ_TOPIC_ROLES(1210, "tQuizTopicRoles", "tQuizTopicRoles"),
        QUIZ_RULES(1220, "tQuizRules", "tQuizRules"),
        QUIZ_QUESTIONS(1230, "tQuizQuestions", "tQuizQuestions"),
        QUIZ_QUESTION_DESCRIPTIONS(1240, "tQuizQuestionDescriptions", "tQuizQuestionDescriptions"),
        QUIZ_QUESTION_ANSWERS(1250, "tQuizQuestionAnswers", "tQuizQuestionAnswers"),
        QUIZ_QUESTION_ANSWER_DESCRIPTIONS(1260, "tQuizQuestionAnswerDescriptions", "tQuizQuestionAnswerDescriptions"),
        USER_QUIZZES(1270, "tUserQuizzes", "tUserQuizzes"),
        USER_QUIZ_QUESTIONS(1280, "tUserQuizQuestions", "tUserQuizQuestions"),
        USER_QUIZ_ANSWERS(1290, "tUserQuizAnswers", "tUserQuizAnswers"),
        QUIZ_LAST_COMPLETION_DENORMS(1300, "tQuizLastCompletionDenorms", "tQuizLastCompletionDenorms"),
        TICKET_TYPES(1310, "tTicketTypes", "tTicketTypes"),
        TICKET_TYPE_DESCRIPTIONS(1320, "tTicketTypeDescriptions", "tTicketTypeDescriptions"),
        TICKET_PRIORITIES(1330, "tTicketPriorities", "tTicketPriorities"),
        TICKET_PRIORITY_DESCRIPTION(1340, "tTicketPriorityDescriptions", "tTicketPriorityDescriptions"),
        TICKET_STEPS(1350, "tTicketSteps", "tTicketSteps"),
        TICKET_STEP_DESCRIPTIONS(1360, "tTicketStepDescriptions", "tTicketStepDescriptions"),
        TICKETS(1370, "tTickets", "tTickets"),
        TICKET_TYPOLOGY_DESCRIPTIONS(1380, "tTicketTypologyDescriptions", "tTicketTypologyDescriptions"),
        ARTICLE_CODE_TYPES(1390, "tArticleCodeTypes", "tArticleCodeTypes"),
        ARTICLES_FOR_ARTICLE_CODE_TYPES(1400, "tArticlesFortArticleCodeTypes", "tArticlesFortArticleCodeTypes"),
        /**
         * CUSTOM_OPERATIONS is the last plain table route; constants from here on carry either an
         * empty target, a join expression, or a name used only as a dispatch key.
         */
        CUSTOM_OPERATIONS(1410, "tCustomOperations", "tCustomOperations"),

        /**
         * Routes with an empty target are operations rather than tables. The *_PURGE entries run
         * fixed DELETE statements in delete. STORES_DENORMALIZATION and
         * SET_LAST_NOTIFICATION_PER_USER_ON_FIRST_SYNC run inside update. Sending them to a
         * generic branch would pass an empty table name to SQLite.
         */
        ERRORS_PURGE(10000, "errorsPurge", ""),

        /**
         * From here on, the targets are FROM clauses built from joins. The generic query passes
         * the caller's projection, selection and sort order unchanged, so these must use the table
         * names and aliases declared in the string, such as aProductionOrders or aArticleModels.
         * query replaces every '%1$s' with the locale parameter, so each description join picks
         * rows in the caller's language.
         */
        FOTO_UTENTI(10020, "fotoUtenti", "tUsers JOIN tImages ON tUsers.PhotoId = tImages._id"),
        UTENTI_LEFT_JOIN_IMMAGINI(10030, "utentiLeftJoinImmagini", "tUsers LEFT JOIN tImages ON tUsers.PhotoId = tImages._id"),
        /**
         * Starts from production orders under the alias aProductionOrders and reaches every
         * article whose RootArticleId points at the order, then each stage of those articles. It
         * then inner-joins tUserRoles on the stage role, so one order yields one row per article
         * stage per user holding that role. The per-user priority and active-user views are joined
         * on that same tUserRoles.UserId.
         */
        ORDINI_PRODUZIONE(10040, "ordiniProduzione", "tArticles AS aProductionOrders " +
                "JOIN vProductionOrderStates ON aProductionOrders._id = vProductionOrderStates.ProductionOrderId " +
                "JOIN tUnits ON aProductionOrders.UnitId = tUnits._id " +
                "JOIN tOrderArticles ON tOrderArticles.ArticleId = aProductionOrders._id " +
                "JOIN tOrders ON tOrders._id = tOrderArticles.OrderId " +
                "JOIN tArticles ON tArticles.RootArticleId = aProductionOrders._id " +
                "JOIN vArticleStagesPlusGroups AS tArticleStages ON tArticleStages.ArticleId = tArticles._id " +
                "JOIN vArticleStageStates ON tArticleStages._id = vArticleStageStates.ArticleStageId " +
                "JOIN tUserRoles ON tArticleStages.RoleId = tUserRoles.RoleId " +
                "LEFT JOIN tArticles AS aProductionOrderModels ON aProductionOrders.ModelArticleId = aProductionOrderModels._id " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN vArticleProducedQuantities ON aProductionOrders._id = vArticleProducedQuantities.ArticleId " +
                "LEFT JOIN tArticleDescriptions AS aProductionOrderDescriptions ON aProductionOrders._id = aProductionOrderDescriptions._id AND aProductionOrderDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tContacts ON tContacts._id = tOrders.ContactId " +
                "LEFT JOIN tImages ON tImages._id = aProductionOrders.ImageId " +
                "LEFT JOIN vMinScheduledStartTime ON vMinScheduledStartTime.ArticleStageId = tArticleStages._id " +
                "LEFT JOIN vArticleStageTargetsWrap ON tArticleStages._id = vArticleStageTargetsWrap.ArticleStageId " +
                "LEFT JOIN tArticleStageGroups ON tArticleStages._id = tArticleStageGroups._id " +
                "LEFT JOIN vArticleStageGroupIsStartable ON tArticleStageGroups._id = vArticleStageGroupIsStartable.ArticleStageGroupId " +
                "LEFT JOIN vProductionOrderUserPriorities ON aProductionOrders._id = vProductionOrderUserPriorities.ProductionOrderId AND tUserRoles.UserId = vProductionOrderUserPriorities.UserId " +
                "LEFT JOIN vProductionOrderActiveUsers ON aProductionOrders._id = vProductionOrderActiveUsers.ProductionOrderId AND tUserRoles.UserId = vProductionOrderActiveUsers.UserId " +
                "LEFT JOIN vProductionOrderMinPlannedEndTimestamp ON aProductionOrders._id = vProductionOrderMinPlannedEndTimestamp.ProductionOrderId"
        ),
        /**
         * Same shape as the production-order route, but each row starts from an article,
         * tArticles. Its production order is reached through RootArticleId as aProductionOrders
         * and its model through aArticleModels. The inner joins on vArticleStates, tUnits, stages
         * and tUserRoles drop articles that lack a state, a unit, or a stage whose role is held by
         * some user.
         */
        ARTICOLI(10050, "articoli", "tArticles " +
                "JOIN tArticles AS aProductionOrders ON tArticles.RootArticleId = aProductionOrders._id " +
                "JOIN tOrderArticles ON tOrderArticles.ArticleId = aProductionOrders._id " +
                "JOIN tOrders ON tOrders._id = tOrderArticles.OrderId " +
                "JOIN vArticleStates ON tArticles._id = vArticleStates.ArticleId " +
                "JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "JOIN vArticleStagesPlusGroups AS tArticleStages ON tArticleStages.ArticleId = tArticles._id " +
                "JOIN vArticleStageStates ON tArticleStages._id = vArticleStageStates.ArticleStageId " +
                "JOIN tUserRoles ON tArticleStages.RoleId = tUserRoles.RoleId " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticles AS aArticleModels ON tArticles.ModelArticleId = aArticleModels._id " +
                "LEFT JOIN tArticles AS aProductionOrderModels ON aProductionOrders.ModelArticleId = aProductionOrderModels._id " +
                "LEFT JOIN vArticleProducedQuantities ON tArticles._id = vArticleProducedQuantities.ArticleId " +
                "LEFT JOIN tArticleDescriptions ON tArticles._id = tArticleDescriptions._id AND tArticleDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleDescriptions AS aProductionOrderDescriptions ON aProductionOrders._id = aProductionOrderDescriptions._id AND aProductionOrderDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tContacts ON tContacts._id = tOrders.ContactId " +
                "LEFT JOIN tImages ON tArticles.ImageId = tImages._id " +
                "LEFT JOIN vMinScheduledStartTime ON vMinScheduledStartTime.ArticleStageId = tArticleStages._id " +
                "LEFT JOIN vArticleStageTargetsWrap ON tArticleStages._id = vArticleStageTargetsWrap.ArticleStageId " +
                "LEFT JOIN tArticleStageGroups ON tArticleStages._id = tArticleStageGroups._id " +
                "LEFT JOIN vArticleStageGroupIsStartable ON tArticleStageGroups._id = vArticleStageGroupIsStartable.ArticleStageGroupId " +
                "LEFT JOIN vArticleUserPriorities ON tArticles._id = vArticleUserPriorities.ArticleId AND tUserRoles.UserId = vArticleUserPriorities.UserId " +
                "LEFT JOIN vArticleActiveUsers ON tArticles._id = vArticleActiveUsers.ArticleId AND tUserRoles.UserId = vArticleActiveUsers.UserId " +
                "LEFT JOIN vProductionOrderMinPlannedEndTimestamp ON aProductionOrders._id = vProductionOrderMinPlannedEndTimestamp.ProductionOrderId"
        ),
        /**
         * Lists article stages through vArticleStagesPlusGroups, aliased as tArticleStages so that
         * column references written for the stage table keep working. Machines are attached
         * through tMachineTypesForMachineScopes and vMachinesWrap. A machine matches when its type
         * serves the stage's machine scope and either expertise area is null or both are equal, so
         * a stage repeats once per matching machine. Requested events are limited to EventTypeId
         * 1.
         */
        FASI(10060, "fasi", "vArticleStagesPlusGroups AS tArticleStages " +
                "JOIN tArticles ON tArticleStages.ArticleId = tArticles._id " +
                "JOIN tArticles AS aProductionOrders ON tArticles.RootArticleId = aProductionOrders._id " +
                "JOIN tOrderArticles ON tOrderArticles.ArticleId = aProductionOrders._id " +
                "JOIN tOrders ON tOrders._id = tOrderArticles.OrderId " +
                "JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "LEFT JOIN vArticleStageStates ON tArticleStages._id = vArticleStageStates.ArticleStageId " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticles AS aArticleModels ON tArticles.ModelArticleId = aArticleModels._id " +
                "LEFT JOIN tArticles AS aProductionOrderModels ON aProductionOrders.ModelArticleId = aProductionOrderModels._id " +
                "LEFT JOIN vArticleStageSync ON tArticleStages._id = vArticleStageSync.ArticleStageId " +
                "LEFT JOIN vArticleStageTotalProducedQuantities ON tArticleStages._id = vArticleStageTotalProducedQuantities.ArticleStageId " +
                "LEFT JOIN vArticleStageTotalRejectedQuantities ON tArticleStages._id = vArticleStageTotalRejectedQuantities.ArticleStageId " +
                "LEFT JOIN tArticleStageDescriptions ON tArticleStages._id = tArticleStageDescriptions.ArticleStageId AND tArticleStageDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleDescriptions ON tArticles._id = tArticleDescriptions._id AND tArticleDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleDescriptions AS aProductionOrderDescriptions ON aProductionOrders._id = aProductionOrderDescriptions._id AND aProductionOrderDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tOrderGroups ON tOrders.OrderGroupId = tOrderGroups._id " +
                "LEFT JOIN tContacts ON tContacts._id = tOrders.ContactId " +
                "LEFT JOIN tImages ON tArticles.ImageId = tImages._id " +
                "LEFT JOIN tMachineTypesForMachineScopes ON tArticleStages.MachineScopeId = tMachineTypesForMachineScopes.MachineScopeId " +
                "LEFT JOIN tMachineTypes ON tMachineTypes._id = tMachineTypesForMachineScopes.MachineTypeId " +
                "LEFT JOIN tArticleStageRequestedEvents ON tArticleStageRequestedEvents.ArticleStageId = tArticleStages._id AND tArticleStageRequestedEvents.EventTypeId = 1 " +
                "LEFT JOIN vMinScheduledStartTime ON vMinScheduledStartTime.ArticleStageId = tArticleStages._id " +
                "LEFT JOIN vArticleStageTargetsWrap ON tArticleStages._id = vArticleStageTargetsWrap.ArticleStageId " +
                "LEFT JOIN tArticleStageGroups ON tArticleStages._id = tArticleStageGroups._id " +
                "LEFT JOIN vArticleStageGroupTargetQuantities ON tArticleStageGroups._id = vArticleStageGroupTargetQuantities.ArticleStageGroupId " +
                "LEFT JOIN vArticleStageGroupIsStartable ON tArticleStageGroups._id = vArticleStageGroupIsStartable.ArticleStageGroupId " +
                "LEFT JOIN vArticleStageGroupProductionOrderPriorities ON tArticleStageGroups._id = vArticleStageGroupProductionOrderPriorities.ArticleStageGroupId " +
                "LEFT JOIN vProductionOrderMinPlannedEndTimestamp ON aProductionOrders._id = vProductionOrderMinPlannedEndTimestamp.ProductionOrderId " +
                "LEFT JOIN vMachinesWrap ON vMachinesWrap.MachineTypeId = tMachineTypes._id AND (tArticleStages.ExpertiseAreaId IS NULL OR vMachinesWrap.ExpertiseAreaId IS NULL OR tArticleStages.ExpertiseAreaId = vMachinesWrap.ExpertiseAreaId)"
        ),
        /**
         * Identical to the fasi route up to the machine join. It then inner-joins tUserRoles on
         * the stage role and left-joins the per-user stage priority. Each stage therefore appears
         * once per user holding its role, multiplied by its matching machines. Stages whose role
         * has no users disappear from the result.
         */
        FASI_FOR_USER(10061, "fasiForUser", "vArticleStagesPlusGroups AS tArticleStages " +
                "JOIN tArticles ON tArticleStages.ArticleId = tArticles._id " +
                "JOIN tArticles AS aProductionOrders ON tArticles.RootArticleId = aProductionOrders._id " +
                "JOIN tOrderArticles ON tOrderArticles.ArticleId = aProductionOrders._id " +
                "JOIN tOrders ON tOrders._id = tOrderArticles.OrderId " +
                "JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "LEFT JOIN vArticleStageStates ON tArticleStages._id = vArticleStageStates.ArticleStageId " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticles AS aArticleModels ON tArticles.ModelArticleId = aArticleModels._id " +
                "LEFT JOIN tArticles AS aProductionOrderModels ON aProductionOrders.ModelArticleId = aProductionOrderModels._id " +
                "LEFT JOIN vArticleStageSync ON tArticleStages._id = vArticleStageSync.ArticleStageId " +
                "LEFT JOIN vArticleStageTotalProducedQuantities ON tArticleStages._id = vArticleStageTotalProducedQuantities.ArticleStageId " +
                "LEFT JOIN vArticleStageTotalRejectedQuantities ON tArticleStages._id = vArticleStageTotalRejectedQuantities.ArticleStageId " +
                "LEFT JOIN tArticleStageDescriptions ON tArticleStages._id = tArticleStageDescriptions.ArticleStageId AND tArticleStageDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleDescriptions ON tArticles._id = tArticleDescriptions._id AND tArticleDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleDescriptions AS aProductionOrderDescriptions ON aProductionOrders._id = aProductionOrderDescriptions._id AND aProductionOrderDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tOrderGroups ON tOrders.OrderGroupId = tOrderGroups._id " +
                "LEFT JOIN tContacts ON tContacts._id = tOrders.ContactId " +
                "LEFT JOIN tImages ON tArticles.ImageId = tImages._id " +
                "LEFT JOIN tMachineTypesForMachineScopes ON tArticleStages.MachineScopeId = tMachineTypesForMachineScopes.MachineScopeId " +
                "LEFT JOIN tMachineTypes ON tMachineTypes._id = tMachineTypesForMachineScopes.MachineTypeId " +
                "LEFT JOIN tArticleStageRequestedEvents ON tArticleStageRequestedEvents.ArticleStageId = tArticleStages._id AND tArticleStageRequestedEvents.EventTypeId = 1 " +
                "LEFT JOIN vMinScheduledStartTime ON vMinScheduledStartTime.ArticleStageId = tArticleStages._id " +
                "LEFT JOIN vArticleStageTargetsWrap ON tArticleStages._id = vArticleStageTargetsWrap.ArticleStageId " +
                "LEFT JOIN tArticleStageGroups ON tArticleStages._id = tArticleStageGroups._id " +
                "LEFT JOIN vArticleStageGroupTargetQuantities ON tArticleStageGroups._id = vArticleStageGroupTargetQuantities.ArticleStageGroupId " +
                "LEFT JOIN vArticleStageGroupIsStartable ON tArticleStageGroups._id = vArticleStageGroupIsStartable.ArticleStageGroupId " +
                "LEFT JOIN vArticleStageGroupProductionOrderPriorities ON tArticleStageGroups._id = vArticleStageGroupProductionOrderPriorities.ArticleStageGroupId " +
                "LEFT JOIN vProductionOrderMinPlannedEndTimestamp ON aProductionOrders._id = vProductionOrderMinPlannedEndTimestamp.ProductionOrderId " +
                "LEFT JOIN vMachinesWrap ON vMachinesWrap.MachineTypeId = tMachineTypes._id AND (tArticleStages.ExpertiseAreaId IS NULL OR vMachinesWrap.ExpertiseAreaId IS NULL OR tArticleStages.ExpertiseAreaId = vMachinesWrap.ExpertiseAreaId) " +
                "JOIN tUserRoles ON tArticleStages.RoleId = tUserRoles.RoleId " +
                "LEFT JOIN tArticleStageUserPriorities ON tArticleStages._id = tArticleStageUserPriorities.ArticleStageId AND tUserRoles.UserId = tArticleStageUserPriorities.UserId"
        ),
        /**
         * Differs from the fasi route only in its last join: machines are matched on machine type
         * alone, without the expertise-area condition. A machine is therefore listed against every
         * stage of a scope its type serves, whatever expertise area either side declares.
         */
        FASI_FOR_MACHINE_DETAILS(10063, "fasiForMachineDetails", "vArticleStagesPlusGroups AS tArticleStages " +
                "JOIN tArticles ON tArticleStages.ArticleId = tArticles._id " +
                "JOIN tArticles AS aProductionOrders ON tArticles.RootArticleId = aProductionOrders._id " +
                "JOIN tOrderArticles ON tOrderArticles.ArticleId = aProductionOrders._id " +
                "JOIN tOrders ON tOrders._id = tOrderArticles.OrderId " +
                "JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "LEFT JOIN vArticleStageStates ON tArticleStages._id = vArticleStageStates.ArticleStageId " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticles AS aArticleModels ON tArticles.ModelArticleId = aArticleModels._id " +
                "LEFT JOIN tArticles AS aProductionOrderModels ON aProductionOrders.ModelArticleId = aProductionOrderModels._id " +
                "LEFT JOIN vArticleStageSync ON tArticleStages._id = vArticleStageSync.ArticleStageId " +
                "LEFT JOIN vArticleStageTotalProducedQuantities ON tArticleStages._id = vArticleStageTotalProducedQuantities.ArticleStageId " +
                "LEFT JOIN vArticleStageTotalRejectedQuantities ON tArticleStages._id = vArticleStageTotalRejectedQuantities.ArticleStageId " +
                "LEFT JOIN tArticleStageDescriptions ON tArticleStages._id = tArticleStageDescriptions.ArticleStageId AND tArticleStageDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleDescriptions ON tArticles._id = tArticleDescriptions._id AND tArticleDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleDescriptions AS aProductionOrderDescriptions ON aProductionOrders._id = aProductionOrderDescriptions._id AND aProductionOrderDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tOrderGroups ON tOrders.OrderGroupId = tOrderGroups._id " +
                "LEFT JOIN tContacts ON tContacts._id = tOrders.ContactId " +
                "LEFT JOIN tImages ON tArticles.ImageId = tImages._id " +
                "LEFT JOIN tMachineTypesForMachineScopes ON tArticleStages.MachineScopeId = tMachineTypesForMachineScopes.MachineScopeId " +
                "LEFT JOIN tMachineTypes ON tMachineTypes._id = tMachineTypesForMachineScopes.MachineTypeId " +
                "LEFT JOIN tArticleStageRequestedEvents ON tArticleStageRequestedEvents.ArticleStageId = tArticleStages._id AND tArticleStageRequestedEvents.EventTypeId = 1 " +
                "LEFT JOIN vMinScheduledStartTime ON vMinScheduledStartTime.ArticleStageId = tArticleStages._id " +
                "LEFT JOIN vArticleStageTargetsWrap ON tArticleStages._id = vArticleStageTargetsWrap.ArticleStageId " +
                "LEFT JOIN tArticleStageGroups ON tArticleStages._id = tArticleStageGroups._id " +
                "LEFT JOIN vArticleStageGroupTargetQuantities ON tArticleStageGroups._id = vArticleStageGroupTargetQuantities.ArticleStageGroupId " +
                "LEFT JOIN vArticleStageGroupIsStartable ON tArticleStageGroups._id = vArticleStageGroupIsStartable.ArticleStageGroupId " +
                "LEFT JOIN vArticleStageGroupProductionOrderPriorities ON tArticleStageGroups._id = vArticleStageGroupProductionOrderPriorities.ArticleStageGroupId " +
                "LEFT JOIN vProductionOrderMinPlannedEndTimestamp ON aProductionOrders._id = vProductionOrderMinPlannedEndTimestamp.ProductionOrderId " +
                "LEFT JOIN vMachinesWrap ON vMachinesWrap.MachineTypeId = tMachineTypes._id"
        ),
        /**
         * Like the fasi route, but it adds tArticleStageMachinePriorities keyed on both the stage
         * and the matched machine. Each stage-machine pair therefore carries that machine's stored
         * priority for the stage, or null columns when no priority row exists.
         */
        FASI_FOR_MACHINE_ARTICLE_STAGES(10065, "fasiForMachineArticleStages", "vArticleStagesPlusGroups AS tArticleStages " +
                "JOIN tArticles ON tArticleStages.ArticleId = tArticles._id " +
                "JOIN tArticles AS aProductionOrders ON tArticles.RootArticleId = aProductionOrders._id " +
                "JOIN tOrderArticles ON tOrderArticles.ArticleId = aProductionOrders._id " +
                "JOIN tOrders ON tOrders._id = tOrderArticles.OrderId " +
                "JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "LEFT JOIN vArticleStageStates ON tArticleStages._id = vArticleStageStates.ArticleStageId " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticles AS aArticleModels ON tArticles.ModelArticleId = aArticleModels._id " +
                "LEFT JOIN tArticles AS aProductionOrderModels ON aProductionOrders.ModelArticleId = aProductionOrderModels._id " +
                "LEFT JOIN vArticleStageSync ON tArticleStages._id = vArticleStageSync.ArticleStageId " +
                "LEFT JOIN vArticleStageTotalProducedQuantities ON tArticleStages._id = vArticleStageTotalProducedQuantities.ArticleStageId " +
                "LEFT JOIN vArticleStageTotalRejectedQuantities ON tArticleStages._id = vArticleStageTotalRejectedQuantities.ArticleStageId " +
                "LEFT JOIN tArticleStageDescriptions ON tArticleStages._id = tArticleStageDescriptions.ArticleStageId AND tArticleStageDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleDescriptions ON tArticles._id = tArticleDescriptions._id AND tArticleDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleDescriptions AS aProductionOrderDescriptions ON aProductionOrders._id = aProductionOrderDescriptions._id AND aProductionOrderDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tOrderGroups ON tOrders.OrderGroupId = tOrderGroups._id " +
                "LEFT JOIN tContacts ON tContacts._id = tOrders.ContactId " +
                "LEFT JOIN tImages ON tArticles.ImageId = tImages._id " +
                "LEFT JOIN tMachineTypesForMachineScopes ON tArticleStages.MachineScopeId = tMachineTypesForMachineScopes.MachineScopeId " +
                "LEFT JOIN tMachineTypes ON tMachineTypes._id = tMachineTypesForMachineScopes.MachineTypeId " +
                "LEFT JOIN tArticleStageRequestedEvents ON tArticleStageRequestedEvents.ArticleStageId = tArticleStages._id AND tArticleStageRequestedEvents.EventTypeId = 1 " +
                "LEFT JOIN vMinScheduledStartTime ON vMinScheduledStartTime.ArticleStageId = tArticleStages._id " +
                "LEFT JOIN vArticleStageTargetsWrap ON tArticleStages._id = vArticleStageTargetsWrap.ArticleStageId " +
                "LEFT JOIN tArticleStageGroups ON tArticleStages._id = tArticleStageGroups._id " +
                "LEFT JOIN vArticleStageGroupTargetQuantities ON tArticleStageGroups._id = vArticleStageGroupTargetQuantities.ArticleStageGroupId " +
                "LEFT JOIN vArticleStageGroupIsStartable ON tArticleStageGroups._id = vArticleStageGroupIsStartable.ArticleStageGroupId " +
                "LEFT JOIN vArticleStageGroupProductionOrderPriorities ON tArticleStageGroups._id = vArticleStageGroupProductionOrderPriorities.ArticleStageGroupId " +
                "LEFT JOIN vProductionOrderMinPlannedEndTimestamp ON aProductionOrders._id = vProductionOrderMinPlannedEndTimestamp.ProductionOrderId " +
                "LEFT JOIN vMachinesWrap ON vMachinesWrap.MachineTypeId = tMachineTypes._id AND (tArticleStages.ExpertiseAreaId IS NULL OR vMachinesWrap.ExpertiseAreaId IS NULL OR tArticleStages.ExpertiseAreaId = vMachinesWrap.ExpertiseAreaId) " +
                "LEFT JOIN tArticleStageMachinePriorities ON tArticleStages._id = tArticleStageMachinePriorities.ArticleStageId AND vMachinesWrap._id = tArticleStageMachinePriorities.MachineId"
        ),
        /**
         * Pairs each recorded activity with its stage and the stage targets. Which activities
         * count as ongoing is decided entirely by the caller's selection, because the join itself
         * filters nothing beyond requiring an existing stage.
         */
        ONGOING_ACTIVITIES(10070, "ongoninhActivities", "tActualActivities " +
                "JOIN tArticleStages ON tActualActivities.ArticleStageId = tArticleStages._id " +
                "LEFT JOIN vArticleStageTargetsWrap ON tActualActivities.ArticleStageId = vArticleStageTargetsWrap.ArticleStageId"
        ),
        /**
         * Detail row for one stage. The inner join on vArticleStageStates keeps only stages that
         * have a state; everything else is left-joined, so a missing article, unit, store or
         * description yields nulls instead of dropping the stage. Units, dimension units and
         * weight units are joined twice under distinct aliases, once for the article and once for
         * its production order. Every description join uses the locale placeholder.
         */
        FASI_DATI(10080, "FasiDati", "tArticleStages " +
                "JOIN vArticleStageStates ON tArticleStages._id = vArticleStageStates.ArticleStageId " +
                "LEFT JOIN tArticles ON tArticleStages.ArticleId = tArticles._id " +
                "LEFT JOIN tArticles AS aProductionOrders ON tArticles.RootArticleId = aProductionOrders._id " +
                "LEFT JOIN vArticleImages ON tArticles._id = vArticleImages.ArticleId " +
                "LEFT JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "LEFT JOIN tUnits AS aProductionOrderUnits ON aProductionOrders.UnitId = aProductionOrderUnits._id " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tUnitDescriptions AS aProductionOrderUnitDescriptions ON aProductionOrderUnits._id = aProductionOrderUnitDescriptions._id AND aProductionOrderUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticles AS aArticleModels ON tArticles.ModelArticleId = aArticleModels._id " +
                "LEFT JOIN tStores AS aComponentDefaultStores ON aArticleModels.DefaultStoreId = aComponentDefaultStores._id " +
                "LEFT JOIN tArticles AS aProductionOrderModels ON aProductionOrders.ModelArticleId = aProductionOrderModels._id " +
                "LEFT JOIN tStores AS aProductionDefaultStores ON aProductionOrderModels.DefaultStoreId = aProductionDefaultStores._id " +
                "LEFT JOIN vArticleProducedQuantities ON tArticles._id = vArticleProducedQuantities.ArticleId " +
                "LEFT JOIN vArticleProducedQuantities AS aProductionOrderProducedQuantities ON tArticles.RootArticleId = aProductionOrderProducedQuantities.ArticleId " +
                "LEFT JOIN vArticleRejectedOnProcessQuantities ON tArticles._id = vArticleRejectedOnProcessQuantities.ArticleId " +
                "LEFT JOIN vArticleRejectedOnProcessQuantities AS aProductionOrderRejectedOnProcessQuantities ON tArticles.RootArticleId = aProductionOrderRejectedOnProcessQuantities.ArticleId " +
                "LEFT JOIN vArticleRejectedAfterQuantities ON tArticles._id = vArticleRejectedAfterQuantities.ArticleId " +
                "LEFT JOIN vArticleStageTotalProducedQuantities ON tArticleStages._id = vArticleStageTotalProducedQuantities.ArticleStageId " +
                "LEFT JOIN vArticleStageTotalRejectedQuantities ON tArticleStages._id = vArticleStageTotalRejectedQuantities.ArticleStageId " +
                "LEFT JOIN tArticleDescriptions ON tArticles._id = tArticleDescriptions._id AND tArticleDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleStageDescriptions ON tArticleStages._id = tArticleStageDescriptions.ArticleStageId AND tArticleStageDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleDescriptions AS aProductionOrderDescriptions ON aProductionOrders._id = aProductionOrderDescriptions._id AND aProductionOrderDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleStageRequestedEvents ON tArticleStageRequestedEvents.ArticleStageId = tArticleStages._id AND tArticleStageRequestedEvents.EventTypeId = 1 " +
                "LEFT JOIN vProductionOrderMinPlannedEndTimestamp ON aProductionOrders._id = vProductionOrderMinPlannedEndTimestamp.ProductionOrderId " +
                "LEFT JOIN vArticleStageWorkedTime ON tArticleStages._id = vArticleStageWorkedTime.ArticleStageId " +
                "LEFT JOIN tUnits AS aDimUnits ON tArticles.DimUnitId = aDimUnits._id " +
                "LEFT JOIN tUnitDescriptions AS aDimUnitDescriptions ON aDimUnits._id = aDimUnitDescriptions._id AND aDimUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tUnits AS aWeightUnits ON tArticles.WeightUnitId = aWeightUnits._id " +
                "LEFT JOIN tUnitDescriptions AS aWeightUnitDescriptions ON aWeightUnits._id = aWeightUnitDescriptions._id AND aWeightUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tUnits AS aProductionOrderDimUnits ON aProductionOrders.DimUnitId = aProductionOrderDimUnits._id " +
                "LEFT JOIN tUnitDescriptions AS aProductionOrderDimUnitDescriptions ON aProductionOrderDimUnits._id = aProductionOrderDimUnitDescriptions._id AND aProductionOrderDimUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tUnits AS aProductionOrderWeightUnits ON aProductionOrders.WeightUnitId = aProductionOrderWeightUnits._id " +
                "LEFT JOIN tUnitDescriptions AS aProductionOrderWeightUnitDescriptions ON aProductionOrderWeightUnits._id = aProductionOrderWeightUnitDescriptions._id AND aProductionOrderWeightUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleStageGroups ON tArticleStages._id = tArticleStageGroups._id " +
                "LEFT JOIN vArticleStageGroupTargetQuantities ON tArticleStageGroups._id = vArticleStageGroupTargetQuantities.ArticleStageGroupId"
        ),
        /**
         * The inner join keeps only articles that have an image. The next route keeps every
         * article and leaves the image columns null when ImageId matches no row.
         */
        IMMAGINI_ARTICOLI(10090, "immaginiArticoli", "tArticles JOIN tImages ON tArticles.ImageId = tImages._id"),
        ARTICOLI_LEFT_JOIN_IMMAGINI(10110, "articoliLeftJoinImmagini", "tArticles LEFT JOIN tImages ON tArticles.ImageId = tImages._id"),
        /**
         * Machines with their type and, through a left join, their description in the requested
         * locale; a machine without a translation still appears, with a null description.
         */
        MACCHINE(10130, "macchine", "vMachinesWrap " +
                "JOIN tMachineTypes ON tMachineTypes._id = vMachinesWrap.MachineTypeId " +
                "LEFT JOIN tMachineDescriptions ON vMachinesWrap._id = tMachineDescriptions._id AND tMachineDescriptions.Locale = '%1$s'"
        ),
        /**
         * The left join keeps every stop causal even when no description exists in the requested
         * locale, in which case the description columns are null.
         */
        STOP_CAUSALS_FOR_LANGUAGE(10140, "stopCausalsForLanguage", "tStopCausals " +
                "LEFT JOIN tStopCausalDescriptions ON tStopCausals._id = tStopCausalDescriptions._id AND tStopCausalDescriptions.Locale = '%1$s'"
        ),
        /**
         * Joins each activity to the user who started it, through StartUserId. Activities whose
         * starting user is missing from vUsersWrap are dropped by the inner join.
         */
        ACTUAL_ACTIVITY_USERS(10155, "actualActivityUsers", "tActualActivities JOIN vUsersWrap ON tActualActivities.StartUserId = vUsersWrap._id"),
        /**
         * Stage, article and unit, plus the unit description in the requested locale. The inner
         * joins drop stages whose article or unit cannot be found.
         */
        FASI_UNITA(10170, "FasiUnita", "tArticleStages JOIN tArticles ON tArticleStages.ArticleId = tArticles._id " +
                "JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s'"
        ),
        /**
         * Groups work by customer. The join on vContactStates matches either the same ContactId
         * or, for orders without a contact, the state row whose ContactId is null, so contactless
         * orders still appear under a single null-contact entry. The user-priority, active-user
         * and production-order-priority views use the same null-equals-null test against
         * tContacts._id.
         */
        CONTATTI(10180, "contatti", "tOrders JOIN tOrderArticles ON tOrderArticles.OrderId = tOrders._id " +
                "JOIN tArticles AS aProductionOrders ON tOrderArticles.ArticleId = aProductionOrders._id " +
                "JOIN tArticles ON tArticles.RootArticleId = tOrderArticles.ArticleId " +
                "JOIN vArticleStagesPlusGroups AS tArticleStages ON tArticleStages.ArticleId = tArticles._id " +
                "JOIN vArticleStageStates ON tArticleStages._id = vArticleStageStates.ArticleStageId " +
                "JOIN vContactStates ON vContactStates.ContactId = tOrders.ContactId OR (tOrders.ContactId IS NULL AND vContactStates.ContactId IS NULL) " +
                "JOIN tUserRoles ON tArticleStages.RoleId = tUserRoles.RoleId " +
                "LEFT JOIN vMinScheduledStartTime ON vMinScheduledStartTime.ArticleStageId = tArticleStages._id " +
                "LEFT JOIN tContacts ON tContacts._id = tOrders.ContactId " +
                "LEFT JOIN vArticleStageTargetsWrap ON tArticleStages._id = vArticleStageTargetsWrap.ArticleStageId " +
                "LEFT JOIN tArticleStageGroups ON tArticleStages._id = tArticleStageGroups._id " +
                "LEFT JOIN vArticleStageGroupIsStartable ON tArticleStageGroups._id = vArticleStageGroupIsStartable.ArticleStageGroupId " +
                "LEFT JOIN vContactUserPriorities ON (tContacts._id = vContactUserPriorities.ContactId OR (tContacts._id IS NULL AND vContactUserPriorities.ContactId IS NULL)) AND tUserRoles.UserId = vContactUserPriorities.UserId " +
                "LEFT JOIN vContactActiveUsers ON (tContacts._id = vContactActiveUsers.ContactId OR (tContacts._id IS NULL AND vContactActiveUsers.ContactId IS NULL)) AND tUserRoles.UserId = vContactActiveUsers.UserId " +
                "LEFT JOIN vContactProductionOrderPriorities ON (tContacts._id = vContactProductionOrderPriorities.ContactId OR (tContacts._id IS NULL AND vContactProductionOrderPriorities.ContactId IS NULL))"
        ),
        /**
         * Same structure as the contact route, keyed on order groups. Orders with no OrderGroupId
         * join the vOrderGroupStates row whose OrderGroupId is null, and the priority and
         * active-user views use the same null-equals-null test against tOrderGroups._id.
         */
        GRUPPI_DI_ORDINI(10185, "gruppiDiOrdini", "tOrders JOIN tOrderArticles ON tOrderArticles.OrderId = tOrders._id " +
                "JOIN tArticles AS aProductionOrders ON tOrderArticles.ArticleId = aProductionOrders._id " +
                "JOIN tArticles ON tArticles.RootArticleId = tOrderArticles.ArticleId " +
                "JOIN vArticleStagesPlusGroups AS tArticleStages ON tArticleStages.ArticleId = tArticles._id " +
                "JOIN vArticleStageStates ON tArticleStages._id = vArticleStageStates.ArticleStageId " +
                "JOIN vOrderGroupStates ON vOrderGroupStates.OrderGroupId = tOrders.OrderGroupId OR (tOrders.OrderGroupId IS NULL AND vOrderGroupStates.OrderGroupId IS NULL) " +
                "JOIN tUserRoles ON tArticleStages.RoleId = tUserRoles.RoleId " +
                "LEFT JOIN vMinScheduledStartTime ON vMinScheduledStartTime.ArticleStageId = tArticleStages._id " +
                "LEFT JOIN tOrderGroups ON tOrderGroups._id = tOrders.OrderGroupId " +
                "LEFT JOIN vArticleStageTargetsWrap ON tArticleStages._id = vArticleStageTargetsWrap.ArticleStageId " +
                "LEFT JOIN tArticleStageGroups ON tArticleStages._id = tArticleStageGroups._id " +
                "LEFT JOIN vArticleStageGroupIsStartable ON tArticleStageGroups._id = vArticleStageGroupIsStartable.ArticleStageGroupId " +
                "LEFT JOIN vOrderGroupUserPriorities ON (tOrderGroups._id = vOrderGroupUserPriorities.OrderGroupId OR (tOrderGroups._id IS NULL AND vOrderGroupUserPriorities.OrderGroupId IS NULL)) AND tUserRoles.UserId = vOrderGroupUserPriorities.UserId " +
                "LEFT JOIN vOrderGroupActiveUsers ON (tOrderGroups._id = vOrderGroupActiveUsers.OrderGroupId OR (tOrderGroups._id IS NULL AND vOrderGroupActiveUsers.OrderGroupId IS NULL)) AND tUserRoles.UserId = vOrderGroupActiveUsers.UserId " +
                "LEFT JOIN vOrderGroupProductionOrderPriorities ON (tOrderGroups._id = vOrderGroupProductionOrderPriorities.OrderGroupId OR (tOrderGroups._id IS NULL AND vOrderGroupProductionOrderPriorities.OrderGroupId IS NULL))"
        ),
        /**
         * Per-order version of the grouping routes. vOrderStates is inner-joined on OrderId, so an
         * order without a state row is dropped. Priorities and active users are matched on the
         * order and on the stage role's user.
         */
        ORDINI_CLIENTI(10190, "ordiniClienti", "tOrders JOIN tOrderArticles ON tOrderArticles.OrderId = tOrders._id " +
                "JOIN tArticles AS aProductionOrders ON tOrderArticles.ArticleId = aProductionOrders._id " +
                "JOIN tArticles ON tArticles.RootArticleId = tOrderArticles.ArticleId " +
                "JOIN vArticleStagesPlusGroups AS tArticleStages ON tArticleStages.ArticleId = tArticles._id " +
                "JOIN vArticleStageStates ON tArticleStages._id = vArticleStageStates.ArticleStageId " +
                "JOIN vOrderStates ON vOrderStates.OrderId = tOrders._id " +
                "JOIN tUserRoles ON tArticleStages.RoleId = tUserRoles.RoleId " +
                "LEFT JOIN vMinScheduledStartTime ON vMinScheduledStartTime.ArticleStageId = tArticleStages._id " +
                "LEFT JOIN tContacts ON tContacts._id = tOrders.ContactId " +
                "LEFT JOIN vArticleStageTargetsWrap ON tArticleStages._id = vArticleStageTargetsWrap.ArticleStageId " +
                "LEFT JOIN tArticleStageGroups ON tArticleStages._id = tArticleStageGroups._id " +
                "LEFT JOIN vArticleStageGroupIsStartable ON tArticleStageGroups._id = vArticleStageGroupIsStartable.ArticleStageGroupId " +
                "LEFT JOIN vOrderUserPriorities ON tOrders._id = vOrderUserPriorities.OrderId AND tUserRoles.UserId = vOrderUserPriorities.UserId " +
                "LEFT JOIN vOrderActiveUsers ON tOrders._id = vOrderActiveUsers.OrderId AND tUserRoles.UserId = vOrderActiveUsers.UserId " +
                "LEFT JOIN vOrderProductionOrderPriorities ON tOrders._id = vOrderProductionOrderPriorities.OrderId"
        ),
        /**
         * The left join lists every rejection causal, whether or not a stage link exists; causals
         * without one have null tRejectedCausalsForStages columns. Which stage is meant is left to
         * the caller's selection.
         */
        REJECTED_CAUSALS_FOR_ARTICLE_STAGES(10200, "rejectedCausalsForArticleStages", "tRejectedCausals " +
                "LEFT JOIN tRejectedCausalsForStages ON tRejectedCausals._id = tRejectedCausalsForStages.RejectedCausalId " +
                "LEFT JOIN tRejectedCausalDescriptions ON tRejectedCausals._id = tRejectedCausalDescriptions._id AND tRejectedCausalDescriptions.Locale = '%1$s'"
        ),
        /**
         * Same as the stage variant, but linking causals to article types through
         * tRejectedCausalsForArticleTypes; unlinked causals keep null link columns.
         */
        REJECTED_CAUSALS_FOR_ARTICLES(10205, "rejectedCausalsForArticles", "tRejectedCausals " +
                "LEFT JOIN tRejectedCausalsForArticleTypes ON tRejectedCausals._id = tRejectedCausalsForArticleTypes.RejectedCausalId " +
                "LEFT JOIN tRejectedCausalDescriptions ON tRejectedCausals._id = tRejectedCausalDescriptions._id AND tRejectedCausalDescriptions.Locale = '%1$s'"
        ),
        /**
         * Report rows start from each activity and left-join their way out to article, order,
         * contact, machine and image. The last join matches produced quantities whose
         * DeferredActualActivitySyncKey equals the activity's SyncKey, so an activity with several
         * such quantity rows appears once per row.
         */
        REPORTS(10210, "reports", "tActualActivities " +
                "JOIN tArticleStages ON tActualActivities.ArticleStageId = tArticleStages._id " +
                "LEFT JOIN tArticles ON tArticleStages.ArticleId = tArticles._id " +
                "LEFT JOIN tArticles AS aProductionOrders ON tArticles.RootArticleId = aProductionOrders._id " +
                "LEFT JOIN tOrderArticles ON aProductionOrders._id = tOrderArticles.ArticleId " +
                "LEFT JOIN tOrders ON tOrderArticles.OrderId = tOrders._id " +
                "LEFT JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tContacts ON tOrders.ContactId = tContacts._id " +
                "LEFT JOIN tArticles AS aArticleModels ON tArticles.ModelArticleId = aArticleModels._id " +
                "LEFT JOIN tArticleStageDescriptions ON tArticleStages._id = tArticleStageDescriptions.ArticleStageId AND tArticleStageDescriptions.Locale = '%1$s' " +
                "LEFT JOIN vMachinesWrap ON tActualActivities.MachineId = vMachinesWrap._id " +
                "LEFT JOIN tMachineDescriptions ON tActualActivities.MachineId = tMachineDescriptions._id AND tMachineDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tMachineTypes ON vMachinesWrap.MachineTypeId = tMachineTypes._id " +
                "LEFT JOIN tImages ON tArticles.ImageId = tImages._id " +
                "LEFT JOIN tArticleStageGroups ON tArticleStages._id = tArticleStageGroups._id " +
                "LEFT JOIN tArticleStageProducedQuantities ON tActualActivities.SyncKey = tArticleStageProducedQuantities.DeferredActualActivitySyncKey"
        ),
        /**
         * The inner join on tMachineTypesForMachineScopes repeats each machine once per scope its
         * type serves. Callers select the scope through MachineScopeId.
         */
        MACCHINE_PER_AMBITO(10220, "macchinePerAmbito", "vMachinesWrap " +
                "JOIN tMachineTypes ON tMachineTypes._id = vMachinesWrap.MachineTypeId " +
                "JOIN tMachineTypesForMachineScopes ON tMachineTypesForMachineScopes.MachineTypeId = tMachineTypes._id " +
                "LEFT JOIN tMachineDescriptions ON vMachinesWrap._id = tMachineDescriptions._id AND tMachineDescriptions.Locale = '%1$s'"
        ),
        /**
         * The *_EXISTS routes, and the other routes listed with them in query, are answered with a
         * single SELECT EXISTS row over this target. Only the selection text is used; projection,
         * arguments, sort order and limit are ignored.
         */
        CHILD_ARTICLE_EXISTS(10230, "childArticleExists", "tBom"),
        QUALITY_CONTROLS_EXISTS(10235, "qualityControlsExists", "tQualityControlsForArticleStages " +
                "JOIN tQualityControls ON tQualityControlsForArticleStages.QualityControlId = tQualityControls._id " +
                "JOIN tQualityControlGroups ON tQualityControls.QualityControlGroupId = tQualityControlGroups._id " +
                "JOIN tQualityControlGroupsForUsers ON tQualityControlGroups._id = tQualityControlGroupsForUsers.QualityControlGroupId"
        ),
        QUALITY_CONTROL_VALUES_EXISTS(10240, "qualityControlValuesExists", "tQualityControlValues " +
                "JOIN tQualityControlsForArticleStages ON tQualityControlValues.QualityControlForArticleStageId = tQualityControlsForArticleStages._id"
        ),
        /**
         * The inner join on tQualityControlGroupsForUsers keeps only controls whose group is
         * assigned to at least one user, and yields one row per such user. Both description joins
         * are left joins, so missing translations give null columns instead of removing the
         * control.
         */
        CONTROLLI_QUALITA(10250, "controlliQualit\u00e0", "tQualityControlsForArticleStages " +
                "JOIN tQualityControls ON tQualityControlsForArticleStages.QualityControlId = tQualityControls._id " +
                "LEFT JOIN tQualityControlDescriptions ON tQualityControls._id = tQualityControlDescriptions._id AND tQualityControlDescriptions.Locale = '%1$s' " +
                "JOIN tQualityControlGroups ON tQualityControls.QualityControlGroupId = tQualityControlGroups._id " +
                "LEFT JOIN tQualityControlGroupDescriptions ON tQualityControlGroups._id = tQualityControlGroupDescriptions._id AND tQualityControlGroupDescriptions.Locale = '%1$s' " +
                "JOIN tQualityControlGroupsForUsers ON tQualityControlGroups._id = tQualityControlGroupsForUsers.QualityControlGroupId"
        ),
        /**
         * Recorded control values joined to their record through QualityControlRecordSyncKey and
         * to the control definition. The left join on tUsers keeps values whose record user is
         * unknown.
         */
        FASI_QUALITA(10260, "fasiQualit\u00e0", "tQualityControlValues " +
                "JOIN tQualityControlRecords ON tQualityControlValues.QualityControlRecordSyncKey = tQualityControlRecords.SyncKey " +
                "JOIN tQualityControlsForArticleStages ON tQualityControlValues.QualityControlForArticleStageId = tQualityControlsForArticleStages._id " +
                "JOIN tQualityControls ON tQualityControlsForArticleStages.QualityControlId = tQualityControls._id " +
                "LEFT JOIN tQualityControlDescriptions ON tQualityControls._id = tQualityControlDescriptions._id AND tQualityControlDescriptions.Locale = '%1$s' " +
                "JOIN tQualityControlGroups ON tQualityControls.QualityControlGroupId = tQualityControlGroups._id " +
                "LEFT JOIN tQualityControlGroupDescriptions ON tQualityControlGroups._id = tQualityControlGroupDescriptions._id AND tQualityControlGroupDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tUsers ON tQualityControlRecords.UserId = tUsers._id"
        ),
        /**
         * Last results per quality group, with the group description in the requested locale
         * joined on QualityControlGroupId.
         */
        FASI_DATI_GRUPPI_QUALITA(10270, "gruppiQualit\u00e0", "vLastQualityGroupLastResults " +
                "LEFT JOIN tQualityControlGroupDescriptions ON vLastQualityGroupLastResults.QualityControlGroupId = tQualityControlGroupDescriptions._id AND tQualityControlGroupDescriptions.Locale = '%1$s'"
        ),
        QUALITY_CONTROL_RECORDS_PURGE(10280, "qualityControlRecordsPurge", ""),
        STOP_CAUSALS_EXIST(10290, "stopCausalsExist", "tStopCausals"),
        /**
         * Order-article links with their order. Contact and order group are left-joined, so links
         * to orders without either still appear.
         */
        FASI_DATI_ORDINI_CLIENTI(10300,"FasiDatiOrdiniClienti","tOrderArticles " +
                "JOIN tOrders ON tOrders._id = tOrderArticles.OrderId " +
                "LEFT JOIN tContacts ON tContacts._id = tOrders.ContactId " +
                "LEFT JOIN tOrderGroups ON tOrders.OrderGroupId = tOrderGroups._id"
        ),
        /**
         * One row per attribute choice, with both attribute and choice descriptions localised. An
         * attribute with no choices appears once, with null choice columns.
         */
        ATTRIBUTI_DINAMICI(10310, "attributiDinamici", "tAttributes " +
                "LEFT JOIN tAttributeDescriptions ON tAttributes._id = tAttributeDescriptions._id AND tAttributeDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tAttributeChoices ON tAttributeChoices.AttributeId = tAttributes._id " +
                "LEFT JOIN tAttributeChoiceDescriptions ON tAttributeChoices._id = tAttributeChoiceDescriptions._id AND tAttributeChoiceDescriptions.Locale = '%1$s'"
        ),
        /**
         * The plain variant keys values by numeric ReferenceTableRowId; the Sk variant that
         * follows keys them by the referenced row's sync key. The inner join drops attributes that
         * have no stored value.
         */
        ATTRIBUTI_DINAMICI_VALUES(10320, "attributiDinamiciValues", "tAttributes " +
                "JOIN tAttributeValues ON tAttributeValues.AttributeId = tAttributes._id"
        ),
        ATTRIBUTI_DINAMICI_VALUES_SK(10321, "attributiDinamiciValuesSk", "tAttributes " +
                "JOIN tAttributeValuesSk ON tAttributeValuesSk.AttributeId = tAttributes._id"
        ),
        /**
         * Chains attribute, choice and selected choice, so only choices actually selected
         * somewhere produce rows. The Sk variant below does the same through
         * tAttributeSelectedChoicesSk.
         */
        ATTRIBUTI_DINAMICI_SELECTED_CHOICES(10330, "attributiDinamiciSelectedChoices", "tAttributes " +
                "JOIN tAttributeChoices ON tAttributeChoices.AttributeId = tAttributes._id " +
                "JOIN tAttributeSelectedChoices ON tAttributeSelectedChoices.ChoiceId = tAttributeChoices._id"
        ),
        ATTRIBUTI_DINAMICI_SELECTED_CHOICES_SK(10331, "attributiDinamiciSelectedChoicesSk", "tAttributes " +
                "JOIN tAttributeChoices ON tAttributeChoices.AttributeId = tAttributes._id " +
                "JOIN tAttributeSelectedChoicesSk ON tAttributeSelectedChoicesSk.ChoiceId = tAttributeChoices._id"
        ),
        ATTRIBUTES_PURGE(10340, "attributesPurge", ""),
        DOCUMENTS_PURGE(10350, "documentsPurge", ""),
        /**
         * Unlike the fasi route, every link from the stage to its order group is an inner join, so
         * stages whose order has no group are excluded. The contact is taken from the order group
         * rather than from the order.
         */
        GIESSE_FASI(10360, "giesseFasi", "tArticleStages " +
                "JOIN tUserRoles ON tArticleStages.RoleId = tUserRoles.RoleId " +
                "JOIN tArticles ON tArticleStages.ArticleId = tArticles._id " +
                "JOIN tArticles AS aProductionOrders ON tArticles.RootArticleId = aProductionOrders._id " +
                "JOIN tOrderArticles ON aProductionOrders._id = tOrderArticles.ArticleId " +
                "JOIN tOrders ON tOrderArticles.OrderId = tOrders._id " +
                "JOIN tOrderGroups ON tOrders.OrderGroupId = tOrderGroups._id " +
                "JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "JOIN vArticleStageStates ON tArticleStages._id = vArticleStageStates.ArticleStageId " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticles AS aArticleModels ON tArticles.ModelArticleId = aArticleModels._id " +
                "LEFT JOIN tArticles AS aProductionOrderModels ON aProductionOrders.ModelArticleId = aProductionOrderModels._id " +
                "LEFT JOIN tContacts ON tOrderGroups.ContactId = tContacts._id " +
                "LEFT JOIN tImages ON tArticles.ImageId = tImages._id " +
                "LEFT JOIN vArticleStageSync ON tArticleStages._id = vArticleStageSync.ArticleStageId " +
                "LEFT JOIN vArticleStageTotalProducedQuantities ON tArticleStages._id = vArticleStageTotalProducedQuantities.ArticleStageId " +
                "LEFT JOIN vArticleStageTotalRejectedQuantities ON tArticleStages._id = vArticleStageTotalRejectedQuantities.ArticleStageId " +
                "LEFT JOIN tArticleStageRequestedEvents ON tArticleStageRequestedEvents.ArticleStageId = tArticleStages._id AND tArticleStageRequestedEvents.EventTypeId = 1 " +
                "LEFT JOIN vMinScheduledStartTime ON vMinScheduledStartTime.ArticleStageId = tArticleStages._id " +
                "LEFT JOIN vArticleStageTargetsWrap ON tArticleStages._id = vArticleStageTargetsWrap.ArticleStageId"
        ),
        /**
         * Reports restricted by inner joins to activities whose article, production order, order,
         * order group and unit all exist. Here the contact comes from the order, not from the
         * order group.
         */
        GIESSE_REPORTS(10370, "giesseReports", "tActualActivities " +
                "JOIN tArticleStages ON tActualActivities.ArticleStageId = tArticleStages._id " +
                "JOIN tArticles ON tArticleStages.ArticleId = tArticles._id " +
                "JOIN tArticles AS aProductionOrders ON tArticles.RootArticleId = aProductionOrders._id " +
                "JOIN tOrderArticles ON aProductionOrders._id = tOrderArticles.ArticleId " +
                "JOIN tOrders ON tOrderArticles.OrderId = tOrders._id " +
                "JOIN tOrderGroups ON tOrders.OrderGroupId = tOrderGroups._id " +
                "JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tContacts ON tOrders.ContactId = tContacts._id " +
                "LEFT JOIN tArticles AS aArticleModels ON tArticles.ModelArticleId = aArticleModels._id " +
                "LEFT JOIN tArticleStageDescriptions ON tArticleStages._id = tArticleStageDescriptions.ArticleStageId AND tArticleStageDescriptions.Locale = '%1$s' " +
                "LEFT JOIN vMachinesWrap ON tActualActivities.MachineId = vMachinesWrap._id " +
                "LEFT JOIN tMachineDescriptions ON tActualActivities.MachineId = tMachineDescriptions._id AND tMachineDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tMachineTypes ON vMachinesWrap.MachineTypeId = tMachineTypes._id " +
                "LEFT JOIN tImages ON tArticles.ImageId = tImages._id"
        ),
        /**
         * Mirrors the stage-detail route and additionally left-joins order article, order, order
         * group and the group's contact at the end. A production order linked to several orders
         * therefore repeats the stage row once per order.
         */
        GIESSE_FASI_DATI(10380, "GiesseFasiDati", "tArticleStages " +
                "JOIN vArticleStageStates ON tArticleStages._id = vArticleStageStates.ArticleStageId " +
                "LEFT JOIN tArticles ON tArticleStages.ArticleId = tArticles._id " +
                "LEFT JOIN tArticles AS aProductionOrders ON tArticles.RootArticleId = aProductionOrders._id " +
                "LEFT JOIN vArticleImages ON tArticles._id = vArticleImages.ArticleId " +
                "LEFT JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "LEFT JOIN tUnits AS aProductionOrderUnits ON aProductionOrders.UnitId = aProductionOrderUnits._id " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tUnitDescriptions AS aProductionOrderUnitDescriptions ON aProductionOrderUnits._id = aProductionOrderUnitDescriptions._id AND aProductionOrderUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticles AS aArticleModels ON tArticles.ModelArticleId = aArticleModels._id " +
                "LEFT JOIN tStores AS aComponentDefaultStores ON aArticleModels.DefaultStoreId = aComponentDefaultStores._id " +
                "LEFT JOIN tArticles AS aProductionOrderModels ON aProductionOrders.ModelArticleId = aProductionOrderModels._id " +
                "LEFT JOIN tStores AS aProductionDefaultStores ON aProductionOrderModels.DefaultStoreId = aProductionDefaultStores._id " +
                "LEFT JOIN vArticleProducedQuantities ON tArticles._id = vArticleProducedQuantities.ArticleId " +
                "LEFT JOIN vArticleProducedQuantities AS aProductionOrderProducedQuantities ON tArticles.RootArticleId = aProductionOrderProducedQuantities.ArticleId " +
                "LEFT JOIN vArticleRejectedOnProcessQuantities ON tArticles._id = vArticleRejectedOnProcessQuantities.ArticleId " +
                "LEFT JOIN vArticleRejectedOnProcessQuantities AS aProductionOrderRejectedOnProcessQuantities ON tArticles.RootArticleId = aProductionOrderRejectedOnProcessQuantities.ArticleId " +
                "LEFT JOIN vArticleRejectedAfterQuantities ON tArticles._id = vArticleRejectedAfterQuantities.ArticleId " +
                "LEFT JOIN vArticleStageTotalProducedQuantities ON tArticleStages._id = vArticleStageTotalProducedQuantities.ArticleStageId " +
                "LEFT JOIN vArticleStageTotalRejectedQuantities ON tArticleStages._id = vArticleStageTotalRejectedQuantities.ArticleStageId " +
                "LEFT JOIN tArticleDescriptions ON tArticles._id = tArticleDescriptions._id AND tArticleDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleStageDescriptions ON tArticleStages._id = tArticleStageDescriptions.ArticleStageId AND tArticleStageDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleDescriptions AS aProductionOrderDescriptions ON aProductionOrders._id = aProductionOrderDescriptions._id AND aProductionOrderDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleStageRequestedEvents ON tArticleStageRequestedEvents.ArticleStageId = tArticleStages._id AND tArticleStageRequestedEvents.EventTypeId = 1 " +
                "LEFT JOIN vProductionOrderMinPlannedEndTimestamp ON aProductionOrders._id = vProductionOrderMinPlannedEndTimestamp.ProductionOrderId " +
                "LEFT JOIN vArticleStageWorkedTime ON tArticleStages._id = vArticleStageWorkedTime.ArticleStageId " +
                "LEFT JOIN tUnits AS aDimUnits ON tArticles.DimUnitId = aDimUnits._id " +
                "LEFT JOIN tUnitDescriptions AS aDimUnitDescriptions ON aDimUnits._id = aDimUnitDescriptions._id AND aDimUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tUnits AS aWeightUnits ON tArticles.WeightUnitId = aWeightUnits._id " +
                "LEFT JOIN tUnitDescriptions AS aWeightUnitDescriptions ON aWeightUnits._id = aWeightUnitDescriptions._id AND aWeightUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tUnits AS aProductionOrderDimUnits ON aProductionOrders.DimUnitId = aProductionOrderDimUnits._id " +
                "LEFT JOIN tUnitDescriptions AS aProductionOrderDimUnitDescriptions ON aProductionOrderDimUnits._id = aProductionOrderDimUnitDescriptions._id AND aProductionOrderDimUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tUnits AS aProductionOrderWeightUnits ON aProductionOrders.WeightUnitId = aProductionOrderWeightUnits._id " +
                "LEFT JOIN tUnitDescriptions AS aProductionOrderWeightUnitDescriptions ON aProductionOrderWeightUnits._id = aProductionOrderWeightUnitDescriptions._id AND aProductionOrderWeightUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleStageGroups ON tArticleStages._id = tArticleStageGroups._id " +
                "LEFT JOIN vArticleStageGroupTargetQuantities ON tArticleStageGroups._id = vArticleStageGroupTargetQuantities.ArticleStageGroupId " +
                "LEFT JOIN tOrderArticles ON aProductionOrders._id = tOrderArticles.ArticleId " +
                "LEFT JOIN tOrders ON tOrderArticles.OrderId = tOrders._id " +
                "LEFT JOIN tOrderGroups ON tOrders.OrderGroupId = tOrderGroups._id " +
                "LEFT JOIN tContacts ON tOrderGroups.ContactId = tContacts._id"
        ),
        PRODUCTION_ORDERS_PURGE(10390, "productionOrdersPurge", ""),
        ORDERS_PURGE(10395, "ordersPurge", ""),
        ORDER_GROUPS_PURGE(10400, "orderGroupsPurge", ""),
        /**
         * Chains order article, its articles, their stages and their activities; any link missing
         * at any level drops the row. The next route prefixes the same chain with tOrders.
         */
        ORDER_ARTICLES_JOIN_ACTUAL_ACTIVITIES(10440,"order_articles_join_actuals"
                ,"tOrderArticles " +
                "JOIN tArticles ON tArticles.RootArticleId = tOrderArticles.ArticleId " +
                "JOIN tArticleStages ON tArticles._id = tArticleStages.ArticleId " +
                "JOIN tActualActivities ON tArticleStages._id = tActualActivities.ArticleStageId"
        ),
        ORDERS_JOIN_ACTUAL_ACTIVITIES(10450,"orders_join_actuals"
                ,"tOrders " +
                "JOIN tOrderArticles ON tOrderArticles.OrderId = tOrders._id " +
                "JOIN tArticles ON tArticles.RootArticleId = tOrderArticles.ArticleId " +
                "JOIN tArticleStages ON tArticles._id = tArticleStages.ArticleId " +
                "JOIN tActualActivities ON tArticleStages._id = tActualActivities.ArticleStageId"
        ),
        /**
         * Machines with type and state. The inner join on vUserMachinePairings keeps only paired
         * machines and repeats a machine per pairing; the left join on scopes repeats it again per
         * scope its type serves.
         */
        MACCHINE_NAV(10460, "macchineNav", "vMachinesWrap " +
                "JOIN tMachineTypes ON vMachinesWrap.MachineTypeId = tMachineTypes._id " +
                "JOIN vMachineStates ON vMachinesWrap._id = vMachineStates._id " +
                "JOIN vUserMachinePairings ON vMachinesWrap._id = vUserMachinePairings.MachineId " +
                "LEFT JOIN tMachineTypesForMachineScopes ON tMachineTypes._id = tMachineTypesForMachineScopes.MachineTypeId " +
                "LEFT JOIN tMachineDescriptions ON vMachinesWrap._id = tMachineDescriptions._id AND tMachineDescriptions.Locale = '%1$s'"
        ),
        /**
         * Only activities whose MachineId matches a row of vMachinesWrap are kept, because that
         * join is an inner join.
         */
        ACTIVITIES_FOR_MACHINE_NAV(10470, "activitiesForMachineNav", "tActualActivities " +
                "JOIN tArticleStages ON tActualActivities.ArticleStageId = tArticleStages._id " +
                "JOIN vMachinesWrap ON tActualActivities.MachineId = vMachinesWrap._id " +
                "LEFT JOIN tArticles ON tArticleStages.ArticleId = tArticles._id " +
                "LEFT JOIN tArticles AS aProductionOrders ON tArticles.RootArticleId = aProductionOrders._id " +
                "LEFT JOIN tArticles AS aArticleModels ON tArticles.ModelArticleId = aArticleModels._id " +
                "LEFT JOIN tArticles AS aProductionOrderModels ON aProductionOrders.ModelArticleId = aProductionOrderModels._id " +
                "LEFT JOIN vArticleStageTargetsWrap ON tArticleStages._id = vArticleStageTargetsWrap.ArticleStageId " +
                "LEFT JOIN tArticleStageGroups ON tArticleStages._id = tArticleStageGroups._id"
        ),
        /**
         * Restricted by the inner join to activities listed in vLastPausedActualActivities,
         * enriched with their article, production order and model aliases.
         */
        LAST_PAUSED_ACTIVITIES(10480,"lastPausedActivities", "tActualActivities " +
                "JOIN vLastPausedActualActivities ON tActualActivities._id = vLastPausedActualActivities.ActualActivityId " +
                "JOIN tArticleStages ON tActualActivities.ArticleStageId = tArticleStages._id " +
                "LEFT JOIN tArticles ON tArticleStages.ArticleId = tArticles._id " +
                "LEFT JOIN tArticles AS aProductionOrders ON tArticles.RootArticleId = aProductionOrders._id " +
                "LEFT JOIN tArticles AS aArticleModels ON tArticles.ModelArticleId = aArticleModels._id " +
                "LEFT JOIN tArticles AS aProductionOrderModels ON aProductionOrders.ModelArticleId = aProductionOrderModels._id " +
                "LEFT JOIN tArticleStageGroups ON tArticleStages._id = tArticleStageGroups._id"
        ),
        /**
         * Article with unit, model, image and localised descriptions. Only the unit join is an
         * inner join, so articles without a unit are dropped.
         */
        ARTICOLI_EXTENDED(10500, "articoloExtended", "tArticles " +
                "JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "LEFT JOIN tArticles AS aArticleModels ON tArticles.ModelArticleId = aArticleModels._id " +
                "LEFT JOIN tArticleDescriptions ON tArticles._id = tArticleDescriptions._id AND tArticleDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tImages  ON tArticles.ImageId = tImages._id " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s'"
        ),
        /**
         * Its path differs from the constant name. Stages are kept only when their role has users
         * and they have a state row; startability comes from vArticleStageGroupIsStartable through
         * the stage group.
         */
        MACHINE_SCOPES_FOR_MACHINE_NAV(10520, "articleStagesForMachineNav", "tArticleStages " +
                "JOIN tUserRoles ON tArticleStages.RoleId = tUserRoles.RoleId " +
                "JOIN tArticles ON tArticleStages.ArticleId = tArticles._id " +
                "JOIN tArticles AS aProductionOrders ON tArticles.RootArticleId = aProductionOrders._id " +
                "JOIN vArticleStageStates ON tArticleStages._id = vArticleStageStates.ArticleStageId " +
                "LEFT JOIN vArticleStageTargetsWrap ON tArticleStages._id = vArticleStageTargetsWrap.ArticleStageId " +
                "LEFT JOIN tArticleStageGroups ON tArticleStages._id = tArticleStageGroups._id " +
                "LEFT JOIN vArticleStageGroupIsStartable ON tArticleStageGroups._id = vArticleStageGroupIsStartable.ArticleStageGroupId"
        ),
        /**
         * Both this route and the next share the same target. This one is answered by the EXISTS
         * branch of query, the next one by the generic query.
         */
        REJECTED_CAUSALS_FOR_STAGE_EXIST(10540,"rejectedCausalsForStageExists","tRejectedCausals " +
                "LEFT JOIN tRejectedCausalsForStages ON tRejectedCausals._id = tRejectedCausalsForStages.RejectedCausalId"),
        REJECTED_CAUSALS_FOR_STAGE_PREVIEW(10545,"rejectedCausalsForStagePreview","tRejectedCausals " +
                "LEFT JOIN tRejectedCausalsForStages ON tRejectedCausals._id = tRejectedCausalsForStages.RejectedCausalId"),
        /**
         * Links causals to article types, then to articles of those types and to bill-of-material
         * rows where such an article is a child. A caller's selection on tBom columns therefore
         * asks whether a parent has children with applicable causals.
         */
        REJECTED_CAUSALS_FOR_CHILDREN_EXIST(10550,"rejectedCausalsForChildrenExist","tRejectedCausals " +
                "LEFT JOIN tRejectedCausalsForArticleTypes ON tRejectedCausals._id = tRejectedCausalsForArticleTypes.RejectedCausalId " +
                "LEFT JOIN tArticles ON tRejectedCausalsForArticleTypes.ArticleTypeId = tArticles.ArticleTypeId " +
                "LEFT JOIN tBom ON tArticles._id = tBom.ChildArticleId"
        ),
        GROUP_COMMON_MODEL_ARTICLES_EXIST(10570,"groupCommonModelArticleExist","vGroupCommonModelComponents"),
        /**
         * Components shared by a group's common model. ComponentId resolves to the article and
         * ComponentModelId to its model under aArticleModels; both are inner joins.
         */
        COMPONENTS_FOR_GROUP(10590,"componentsForGroup","vGroupCommonModelComponents " +
                "JOIN tArticles ON vGroupCommonModelComponents.ComponentId = tArticles._id " +
                "JOIN tArticles AS aArticleModels ON vGroupCommonModelComponents.ComponentModelId = aArticleModels._id " +
                "JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleDescriptions AS aArticleModelDescriptions ON aArticleModels._id = aArticleModelDescriptions._id AND aArticleModelDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tImages  ON tArticles.ImageId = tImages._id"
        ),
        /**
         * Bill-of-material children with unit, model, localised descriptions and image. Filtering
         * by parent is left to the caller's selection on tBom.
         */
        COMPONENTS(10600, "components", "tBom " +
                "JOIN tArticles ON tBom.ChildArticleId = tArticles._id " +
                "JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticles AS aArticleModels ON tArticles.ModelArticleId = aArticleModels._id " +
                "LEFT JOIN tArticleDescriptions ON tArticles._id = tArticleDescriptions._id AND tArticleDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleDescriptions AS aArticleModelDescriptions ON aArticleModels._id = aArticleModelDescriptions._id AND aArticleModelDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tImages  ON tArticles.ImageId = tImages._id"
        ),
        /**
         * Activities with their stage only. Selections for a machine use
         * tActualActivities.MachineId.
         */
        ACTIVITIES_FOR_MACHINE_DETAIL(10630, "activitiesForMachineDetail", "tActualActivities " +
                "JOIN tArticleStages ON tActualActivities.ArticleStageId = tArticleStages._id"
        ),
        /**
         * Starts from a machine and reaches every stage whose machine scope its type serves,
         * subject to the same null-tolerant expertise-area test as the fasi route. The machine's
         * own stage priority is left-joined, and picking the first stage is left to the caller's
         * sort order and limit.
         */
        FIRST_ARTICLE_STAGE_FOR_MACHINE_DETAIL_BY_MACHINE_PRIORITY(10650, "firstArticleStageForMachineDetailByMachinePriority", "vMachinesWrap " +
                "JOIN tMachineTypesForMachineScopes ON vMachinesWrap.MachineTypeId = tMachineTypesForMachineScopes.MachineTypeId " +
                "JOIN tArticleStages ON tMachineTypesForMachineScopes.MachineScopeId = tArticleStages.MachineScopeId AND (vMachinesWrap.ExpertiseAreaId IS NULL OR tArticleStages.ExpertiseAreaId IS NULL OR vMachinesWrap.ExpertiseAreaId = tArticleStages.ExpertiseAreaId) " +
                "LEFT JOIN tArticles ON tArticleStages.ArticleId = tArticles._id " +
                "LEFT JOIN tArticleStageGroups ON tArticleStages._id = tArticleStageGroups._id " +
                "LEFT JOIN tArticleStageMachinePriorities ON tArticleStageMachinePriorities.MachineId = vMachinesWrap._id AND tArticleStageMachinePriorities.ArticleStageId = tArticleStages._id " +
                "LEFT JOIN vArticleStageTargetsWrap ON tArticleStages._id = vArticleStageTargetsWrap.ArticleStageId"
        ),
        /**
         * Same reach from machine to stages as the previous route, but it carries the
         * production-order priority of each stage group instead of the machine priority, so
         * callers can rank by that value instead.
         */
        FIRST_ARTICLE_STAGE_FOR_MACHINE_DETAIL_BY_PROD_ORD_PRIORITY(10651, "firstArticleStageForMachineDetailByProdOrdPriority", "vMachinesWrap " +
                "JOIN tMachineTypesForMachineScopes ON vMachinesWrap.MachineTypeId = tMachineTypesForMachineScopes.MachineTypeId " +
                "JOIN tArticleStages ON tMachineTypesForMachineScopes.MachineScopeId = tArticleStages.MachineScopeId AND (vMachinesWrap.ExpertiseAreaId IS NULL OR tArticleStages.ExpertiseAreaId IS NULL OR vMachinesWrap.ExpertiseAreaId = tArticleStages.ExpertiseAreaId) " +
                "LEFT JOIN tArticles ON tArticleStages.ArticleId = tArticles._id " +
                "LEFT JOIN tArticles AS aProductionOrders ON tArticles.RootArticleId = aProductionOrders._id " +
                "LEFT JOIN tArticleStageGroups ON tArticleStages._id = tArticleStageGroups._id " +
                "LEFT JOIN vArticleStageGroupProductionOrderPriorities ON tArticleStageGroups._id = vArticleStageGroupProductionOrderPriorities.ArticleStageGroupId " +
                "LEFT JOIN vArticleStageTargetsWrap ON tArticleStages._id = vArticleStageTargetsWrap.ArticleStageId"
        ),
        /**
         * Label data for an article, requiring both a unit and a production order. Descriptions
         * for the article and its production order are localised.
         */
        PRINT_LABELS_ARTICLE_DATA(10660, "printLabelsArticleData", "tArticles " +
                "JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "JOIN tArticles AS aProductionOrders ON tArticles.RootArticleId = aProductionOrders._id " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticles AS aArticleModels ON tArticles.ModelArticleId = aArticleModels._id " +
                "LEFT JOIN tArticles AS aProductionOrderModels ON aProductionOrders.ModelArticleId = aProductionOrderModels._id " +
                "LEFT JOIN vArticleProducedQuantities ON tArticles._id = vArticleProducedQuantities.ArticleId " +
                "LEFT JOIN tArticleDescriptions ON tArticles._id = tArticleDescriptions._id AND tArticleDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleDescriptions AS aProductionOrderDescriptions ON aProductionOrders._id = aProductionOrderDescriptions._id AND aProductionOrderDescriptions.Locale = '%1$s'"
        ),
        /**
         * Label data for a stage, adding the stage description and the stage's total produced
         * quantity, which is null when no quantity is recorded.
         */
        PRINT_LABELS_ARTICLE_STAGE_DATA(10665, "printLabelsArticleStageData", "tArticleStages " +
                "JOIN tArticles ON tArticleStages.ArticleId = tArticles._id " +
                "JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "JOIN tArticles AS aProductionOrders ON tArticles.RootArticleId = aProductionOrders._id " +
                "LEFT JOIN tArticleStageDescriptions ON tArticleStages._id = tArticleStageDescriptions.ArticleStageId AND tArticleStageDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticles AS aArticleModels ON tArticles.ModelArticleId = aArticleModels._id " +
                "LEFT JOIN tArticles AS aProductionOrderModels ON aProductionOrders.ModelArticleId = aProductionOrderModels._id " +
                "LEFT JOIN vArticleStageTotalProducedQuantities ON tArticleStages._id = vArticleStageTotalProducedQuantities.ArticleStageId"
        ),
        /**
         * Answered by the EXISTS branch of query. The left join lets the caller's selection test
         * requested-event columns, including their absence through IS NULL.
         */
        ARTICLE_STAGE_NOT_CLOSED_EXISTS(10670, "articleStageNotClosedExists", "tArticleStages " +
                "LEFT JOIN tArticleStageRequestedEvents ON tArticleStages._id = tArticleStageRequestedEvents.ArticleStageId"
        ),
        IMAGES_PURGE(10680, "imagesPurge", ""),
        STORES_DENORMALIZATION(10690, "storesDenormalization", ""),
        /**
         * Stores with their description in the requested locale. The next two routes add stock
         * rows, so a store repeats once per stock row, or appears once with null stock columns.
         */
        STORE_SELECT(10700, "storeSelect", "tStores LEFT JOIN tStoreDescriptions ON tStores._id = tStoreDescriptions._id AND tStoreDescriptions.Locale = '%1$s'"
        ),
        STORE_SELECT_WITH_STOCK(10701, "storeSelectWithStock", "tStores " +
                "LEFT JOIN tStoreDescriptions ON tStores._id = tStoreDescriptions._id AND tStoreDescriptions.Locale = '%1$s' " +
                "LEFT JOIN vStoreStocks ON tStores._id = vStoreStocks.StoreId"
        ),
        STORE_WITH_STOCK(10702, "storeWithStock", "tStores LEFT JOIN vStoreStocks ON tStores._id = vStoreStocks.StoreId"
        ),
        /**
         * Answered by the EXISTS branch of query over vStoreStocks.
         */
        STOCK_EXISTS(10705, "stockExists", "vStoreStocks"),
        ARTICLE_AUTOCOMPLETE(10710, "articleAutocomplete", "tArticles " +
                "JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleDescriptions ON tArticles._id = tArticleDescriptions._id AND tArticleDescriptions.Locale = '%1$s'"
        ),
        /**
         * tArticles is used twice here. aProductionArticles is the row being searched, and
         * tArticles is its model, so unit and descriptions come from the model article.
         */
        PRODUCTION_ARTICLE_AUTOCOMPLETE(10720, "productionArticleAutocomplete", "tArticles AS aProductionArticles " +
                "JOIN tArticles ON aProductionArticles.ModelArticleId = tArticles._id " +
                "JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleDescriptions ON tArticles._id = tArticleDescriptions._id AND tArticleDescriptions.Locale = '%1$s'"
        ),
        LOT_JOIN_ARTICLE(10725, "lotJoinArticle", "tLots JOIN tArticles ON tLots.ArticleId = tArticles._id"
        ),
        /**
         * Lots with their article, unit and localised descriptions; the inner joins drop lots
         * whose article or unit is missing.
         */
        LOT_AUTOCOMPLETE(10726, "lotAutocomplete", "tLots " +
                "JOIN tArticles ON tLots.ArticleId = tArticles._id " +
                "JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleDescriptions ON tArticles._id = tArticleDescriptions._id AND tArticleDescriptions.Locale = '%1$s'"
        ),
        /**
         * A movement's two store ends use separate aliases, aSourceStorse and aDestinationStores,
         * each with its own localised description. User and lot are left-joined, so anonymous or
         * lot-less movements stay in the list.
         */
        STORE_MOVEMENT_HISTORY(10730, "storeMovementsHistoryPath", "tStoreMovements " +
                "JOIN tArticles ON tStoreMovements.ArticleId = tArticles._id " +
                "JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleDescriptions ON tArticles._id = tArticleDescriptions._id AND tArticleDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tStores AS aSourceStorse ON tStoreMovements.SourceStoreId = aSourceStorse._id " +
                "LEFT JOIN tStoreDescriptions AS aSourceStoreDescriptions ON aSourceStorse._id = aSourceStoreDescriptions._id AND aSourceStoreDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tStores AS aDestinationStores ON tStoreMovements.DestinationStoreId = aDestinationStores._id " +
                "LEFT JOIN tStoreDescriptions AS aDestinationStoreDescriptions ON aDestinationStores._id = aDestinationStoreDescriptions._id AND aDestinationStoreDescriptions.Locale = '%1$s' " +
                "LEFT JOIN vUsersWrap ON tStoreMovements.UserId = vUsersWrap._id " +
                "LEFT JOIN tLots ON tStoreMovements.LotId = tLots._id"
        ),
        ARTICLE_STAGE_REQUIRED_QUANTITY_EXISTS(10750, "articleStageRequiredQuantityExists", "tArticleStageRequiredQuantities"),
        /**
         * The picking routes come in pairs. The filtered ones start from a stage's required
         * quantities, tArticleStageRequiredQuantities, and the not-filtered ones from
         * bill-of-material children, tBom. The inner join on aArticleModels drops components
         * without a model.
         */
        COMPONENTS_FOR_PICKING_LIST_FILTERED_BY_ARTICLE_STAGE_EXIST(10780, "componentsForPickingListFilteredByArticleStageExists", "tArticleStageRequiredQuantities " +
                "JOIN tArticles ON tArticleStageRequiredQuantities.ArticleId = tArticles._id " +
                "JOIN tArticles AS aArticleModels ON tArticles.ModelArticleId = aArticleModels._id"
        ),
        COMPONENTS_FOR_PICKING_LIST_NOT_FILTERED_EXIST(10790, "componentsForPickingListNotFilteredExists", "tBom " +
                "JOIN tArticles ON tBom.ChildArticleId = tArticles._id " +
                "JOIN tArticles AS aArticleModels ON tArticles.ModelArticleId = aArticleModels._id"
        ),
        /**
         * Required components of a stage, checked against tBom so that only children of the
         * stage's article appear. Picked totals are matched on both the consuming stage and the
         * component.
         */
        COMPONENTS_FOR_PICKING_LIST_FILTERED_BY_ARTICLE_STAGE(10800, "componentsForPickingListFilteredByArticleStage", "tArticleStageRequiredQuantities " +
                "JOIN tArticles ON tArticleStageRequiredQuantities.ArticleId = tArticles._id " +
                "JOIN tArticleStages ON tArticleStageRequiredQuantities.ArticleStageId = tArticleStages._id " +
                "JOIN tBom ON tArticleStages.ArticleId = tBom.ParentArticleId AND tArticles._id = tBom.ChildArticleId " +
                "JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticles AS aArticleModels ON tArticles.ModelArticleId = aArticleModels._id " +
                "LEFT JOIN tArticleDescriptions ON tArticles._id = tArticleDescriptions._id AND tArticleDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleDescriptions AS aArticleModelDescriptions ON aArticleModels._id = aArticleModelDescriptions._id AND aArticleModelDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tImages  ON tArticles.ImageId = tImages._id " +
                "LEFT JOIN vPickedComponentByArticleStageTotalQuantities ON tArticleStageRequiredQuantities.ArticleStageId = vPickedComponentByArticleStageTotalQuantities.ConsumingArticleStageId AND tArticleStageRequiredQuantities.ArticleId = vPickedComponentByArticleStageTotalQuantities.ComponentId"
        ),
        /**
         * Every bill-of-material child with its picked total matched on parent and component. A
         * component with nothing picked keeps null total columns.
         */
        COMPONENTS_FOR_PICKING_LIST_NOT_FILTERED(10810, "componentsForPickingListNotFiltered", "tBom " +
                "JOIN tArticles ON tBom.ChildArticleId = tArticles._id " +
                "JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticles AS aArticleModels ON tArticles.ModelArticleId = aArticleModels._id " +
                "LEFT JOIN tArticleDescriptions ON tArticles._id = tArticleDescriptions._id AND tArticleDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleDescriptions AS aArticleModelDescriptions ON aArticleModels._id = aArticleModelDescriptions._id AND aArticleModelDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tImages  ON tArticles.ImageId = tImages._id " +
                "LEFT JOIN vPickedComponentByParentTotalQuantities ON tBom.ParentArticleId = vPickedComponentByParentTotalQuantities.ParentArticleId AND tBom.ChildArticleId = vPickedComponentByParentTotalQuantities.ComponentId"
        ),
        /**
         * Stock is looked up by the component's ModelArticleId, not by its own _id. Components
         * without stock are dropped by the inner join, and a component repeats once per stock row.
         */
        STORE_STOCKS_FOR_COMPONENTS_FILTERED_BY_ARTICLE_STAGE(10820, "storeStocksForComponentsFilteredByArticleStage", "tArticleStageRequiredQuantities " +
                "JOIN tArticles ON tArticleStageRequiredQuantities.ArticleId = tArticles._id " +
                "JOIN tArticles AS aArticleModels ON tArticles.ModelArticleId = aArticleModels._id " +
                "JOIN vStoreStocks ON tArticles . ModelArticleId = vStoreStocks.ArticleId " +
                "JOIN tStores ON vStoreStocks.StoreId = tStores._id " +
                "LEFT JOIN tLots ON vStoreStocks.LotId = tLots._id"
        ),
        /**
         * Same stock lookup as the filtered version, starting from bill-of-material children
         * instead of stage requirements.
         */
        STORE_STOCKS_FOR_COMPONENTS_NOT_FILTERED(10830, "storeStocksForComponentsNotFiltered", "tBom " +
                "JOIN tArticles ON tBom.ChildArticleId = tArticles._id " +
                "JOIN tArticles AS aArticleModels ON tArticles.ModelArticleId = aArticleModels._id " +
                "JOIN vStoreStocks ON tArticles . ModelArticleId = vStoreStocks.ArticleId " +
                "JOIN tStores ON vStoreStocks.StoreId = tStores._id " +
                "LEFT JOIN tLots ON vStoreStocks.LotId = tLots._id"
        ),
        /**
         * Lots are matched by the component's model article. Only movements with a non-null
         * PickingListSyncKey count, so only lots that have been picked at least once appear.
         */
        PICKED_LOTS_FOR_COMPONENTS_FILTERED_BY_ARTICLE_STAGE(10840, "pickedLotsForComponentsFilteredByArticleStage", "tArticleStageRequiredQuantities " +
                "JOIN tArticles ON tArticleStageRequiredQuantities.ArticleId = tArticles._id " +
                "JOIN tLots ON tArticles.ModelArticleId = tLots.ArticleId " +
                "JOIN tStoreMovements ON tLots . _id = tStoreMovements.LotId AND tStoreMovements.PickingListSyncKey IS NOT NULL"
        ),
        /**
         * Same lot lookup as the filtered version, starting from bill-of-material children.
         */
        PICKED_LOTS_FOR_COMPONENTS_NOT_FILTERED(10850, "pickedLotsForComponentsNotFiltered", "tBom " +
                "JOIN tArticles ON tBom.ChildArticleId = tArticles._id " +
                "JOIN tLots ON tArticles.ModelArticleId = tLots.ArticleId " +
                "JOIN tStoreMovements ON tLots . _id = tStoreMovements.LotId AND tStoreMovements.PickingListSyncKey IS NOT NULL"
        ),
        LOTS_PURGE(10870, "lotsPurge", ""),
        /**
         * Both routes are answered by the EXISTS branch of query over the picked-by-lot-and-store
         * views.
         */
        PICKED_BY_PARENT_LOT_STORE_TOTAL_QUANTITIES_EXISTS(10880, "pickedByParentLotStoreTotalQuantitiesExists", "vPickedByParentLotStoreTotalQuantities"),
        PICKED_BY_ARTICLE_STAGE_LOT_STORE_TOTAL_QUANTITIES_EXISTS(10890, "pickedByArticleStageLotStoreTotalQuantitiesExists", "vPickedByArticleStageLotStoreTotalQuantities"),
        /**
         * Picked quantities per lot and store that could be returned, resolved to component, unit,
         * model, descriptions, image, store and lot. The store join is an inner join, so picks
         * into unknown stores are dropped.
         */
        PICKING_RETURNABLE_NOT_FILTERED(10900, "pickingReturnableNotFiltered", "vPickedByParentLotStoreTotalQuantities " +
                "JOIN tArticles ON vPickedByParentLotStoreTotalQuantities.ComponentId = tArticles._id " +
                "JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticles AS aArticleModels ON tArticles.ModelArticleId = aArticleModels._id " +
                "LEFT JOIN tArticleDescriptions ON tArticles._id = tArticleDescriptions._id AND tArticleDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleDescriptions AS aArticleModelDescriptions ON aArticleModels._id = aArticleModelDescriptions._id AND aArticleModelDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tImages  ON tArticles.ImageId = tImages._id " +
                "JOIN tStores ON vPickedByParentLotStoreTotalQuantities.StoreId = tStores._id " +
                "LEFT JOIN tLots ON vPickedByParentLotStoreTotalQuantities.LotId = tLots._id"
        ),
        /**
         * Stage-filtered counterpart of the previous route, reading
         * vPickedByArticleStageLotStoreTotalQuantities.
         */
        PICKING_RETURNABLE_FILTERED_BY_ARTICLE_STAGE(10910, "pickingReturnableFilteredByArticleStage", "vPickedByArticleStageLotStoreTotalQuantities " +
                "JOIN tArticles ON vPickedByArticleStageLotStoreTotalQuantities.ComponentId = tArticles._id " +
                "JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticles AS aArticleModels ON tArticles.ModelArticleId = aArticleModels._id " +
                "LEFT JOIN tArticleDescriptions ON tArticles._id = tArticleDescriptions._id AND tArticleDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleDescriptions AS aArticleModelDescriptions ON aArticleModels._id = aArticleModelDescriptions._id AND aArticleModelDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tImages  ON tArticles.ImageId = tImages._id " +
                "JOIN tStores ON vPickedByArticleStageLotStoreTotalQuantities.StoreId = tStores._id " +
                "LEFT JOIN tLots ON vPickedByArticleStageLotStoreTotalQuantities.LotId = tLots._id"
        ),
        /**
         * Every movement, with its picking list when PickingListSyncKey matches one and null
         * picking columns otherwise.
         */
        STORE_MOVEMENTS_LEFT_JOIN_PICKING_LISTS(10920, "storeMovementsLeftJoinPickingLists", "tStoreMovements " +
                "LEFT JOIN tPickingLists ON tStoreMovements.PickingListSyncKey = tPickingLists.SyncKey"
        ),
        STORE_MOVEMENTS_OLD_PURGE(10930, "storeMovementsOldPurge", ""),
        /**
         * Stage data for history screens. All joins are left joins, so a stage always yields a row
         * even if its article, unit or group is missing.
         */
        ARTICLE_STAGE_DATA_FOR_HISTORY(10940, "articleStageDataForHistory", "tArticleStages " +
                "LEFT JOIN tArticles ON tArticleStages.ArticleId = tArticles._id " +
                "LEFT JOIN tUnits ON tArticles.UnitId = tUnits._id " +
                "LEFT JOIN tUnitDescriptions ON tUnits._id = tUnitDescriptions._id AND tUnitDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleStageDescriptions ON tArticleStages._id = tArticleStageDescriptions.ArticleStageId AND tArticleStageDescriptions.Locale = '%1$s' " +
                "LEFT JOIN tArticleStageGroups ON tArticleStages._id = tArticleStageGroups._id"
        ),
        /**
         * Target-user rows joined to their notification. Selection by user is done on
         * tNotificationTargetUsers.UserId.
         */
        NOTIFICATIONS_FOR_USERS(10960, "notificationsForUsers", "tNotificationTargetUsers JOIN tNotifications ON tNotificationTargetUsers.NotificationId = tNotifications._id"),
        /**
         * Handled in update, where the int1 query parameter supplies the per-user limit to
         * updateLastNotification.
         */
        SET_LAST_NOTIFICATION_PER_USER_ON_FIRST_SYNC(10970, "setLastNotificationPerUserOnFirstSync", ""),

        /**
         * From here on, routes are write operations dispatched by constant. insert sends the merge
         * and upsert routes to dedicated methods, update sends the image routes to timestamp
         * checks, and delete runs the purges. In those cases the target text only repeats the
         * path.
         */
        ATTENDANCES_MERGE(20000,"attendancesMerge", "attendancesMerge"),

        /**
         * These two routes behave differently per entry point: bulkInsert inserts images
         * unconditionally, while update inserts or replaces one only when the incoming
         * ImageTimestamp is newer.
         */
        USER_IMAGE_UPSERT(20010, "userImageUpsert", "userImageUpsert"),
        ARTICLE_IMAGE_UPSERT(20020, "articleImageUpsert", "articleImageUpsert"),
        DOCUMENT_UPSERT(20030, "documentUpsert", "documentUpsert"),
        ACTUAL_ACTIVITY_UPSERT_WITH_CHECK(20040, "actualActivityUpsertWithCheck", "actualActivityUpsertWithCheck"),
        ATTRIBUTE_VALUE_UPSERT(20050, "attributeValueUpsert", "attributeValueUpsert"),
        ATTRIBUTE_VALUE_SK_UPSERT(20051, "attributeValueSkUpsert", "attributeValueSkUpsert"),
        NOTIFICATION_TARGET_USERS_UPSERT(20100, "notificationTargetUsersUpsert", "notificationTargetUsersUpsert"),

        /**
         * Delegated to MaintenanceStatics.purgeOldMaintenances inside delete.
         */
        MAINTENANCES_OLD_PURGE(20110, "maintenancesPurge", "maintenancesPurge"),

        USER_QUIZ_OLD_PURGE(20120, "userQuizOldPurge", "userQuizOldPurge"),
        QUIZ_QUESTION_DISABLED_PURGE(20130, "quizQuestionDisabledPurge", "quizQuestionDisabledPurge"),

        TICKET_COMPLETED_PURGE(20140, "ticketCompletedPurge", "ticketCompletedPurge"),

        ACTUAL_ACTIVITY_TEAMS_PURGE(20150, "actualActivityTeamsPurge", "actualActivityTeamsPurge");

        /**
         * Returned by uriMatcher.match and used as the key of routesByCode.
         */
        int code;
        String path;
        /**
         * May contain '%1$s' placeholders, which query fills with the locale parameter before
         * using the text as a FROM clause.
         */
        String target;

        private UriRoute(int code, String path, String target) {
            this.code = code;
            this.path = path;
            this.target = target;
        }

        /**
         * Builds the URI from the same authority literal registered in the static block. The two
         * literals must stay identical; otherwise URIs built here return NO_MATCH, and every entry
         * point throws UnsupportedOperationException for them.
         */
        public Uri getUri() {
            return Uri.parse("content://it.mimedex.iriday.attendance.contentprovider/" + this.path);
        }
    }

    /**
     * Result of the read phase in the upsert helpers. The decision is taken while the cursor is
     * open, and the write runs after the cursor has been closed in finally.
     */
    private enum WriteAction {
        NONE,
        UPDATE,
        INSERT
    }

    /**
     * call parses its method argument with valueOf, so callers must pass a constant's exact name.
     * Any other string makes valueOf throw IllegalArgumentException before the switch runs.
     */
    public enum MaintenanceCommand {
        FLUSH_DB,
        CLOSE_DB,
        RESET_DB,
        CLEAN_DB_EXCEPT_ERRORS,
        PING,
        ANALYZE_DB,
        OPTIMIZE_DB
    }

    /**
     * Passed as the tag when denormalizeStores records an error event for a store whose parent
     * path is unknown.
     */
    private static final String logTag = DebugUtils.makeLogTag("IridayProvider");

    /**
     * Raw SparseArray from route code to UriRoute, so every lookup casts its result. It is filled
     * once in the static block and only read afterwards.
     */
    private static final SparseArray routesByCode = new SparseArray();

    /**
     * NO_MATCH as the root code means that any URI not registered below returns -1. Every entry
     * point checks for that value first.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Registers each route's path under the provider authority, so match returns that route's
        // code for a URI whose path is exactly that segment.
        for (UriRoute uriRoute : UriRoute.values()) {
            uriMatcher.addURI("it.mimedex.iriday.attendance.contentprovider", uriRoute.path, uriRoute.code);
        }

        // Builds the reverse table from code to constant, so that the int returned by uriMatcher
        // can be turned back into a UriRoute for the switch statements.
        for (UriRoute uriRoute : UriRoute.values()) {
            routesByCode.put(uriRoute.code, uriRoute);
        }
    }

    /**
     * Assigned in onCreate; every database access in this class goes through it.
     */
    private IridayDbHelper databaseHelper;

    //--------------------------------------------------------------------------------------------//
    // analyzeDb
    //--------------------------------------------------------------------------------------------//
    private void analyzeDb() {
        // ANALYZE makes SQLite collect table and index statistics, which its query planner then
        // uses for the many multi-join targets above.
        SQLiteDatabase database = this.databaseHelper.getWritableDatabase();
        String sql = "ANALYZE";
        database.execSQL(sql);
    }

    //--------------------------------------------------------------------------------------------//
    // closeDb
    //--------------------------------------------------------------------------------------------//
    private void closeDb() {
        // Closes the helper's open database. Any later entry point asks the helper for a writable
        // database again.
        this.databaseHelper.close();
    }

    //--------------------------------------------------------------------------------------------//
    // upsertActualActivity
    //--------------------------------------------------------------------------------------------//
    private long upsertActualActivity(SQLiteDatabase database, ContentValues values) {
        // Stays -1 when the version check leaves the stored row untouched. insert then appends -1
        // to the returned URI.
        long rowId = -1;

        // An activity carrying EndTimestamp is written unconditionally. upsertRows updates the row
        // with this SyncKey and inserts a new one when no row matched, ignoring DbVersion
        // entirely.
        Long endTimestamp = values.getAsLong("EndTimestamp");
        String syncKey = values.getAsString("SyncKey");
        String whereClause = "SyncKey = ?";
        String[] whereArgs = new String[]{syncKey};
        if (endTimestamp != null) {
            rowId = upsertRows(database, "tActualActivities", values, whereClause, whereArgs, true);
        } else {
            //faccio in modo che l'insert avvenga solo in assenza della riga, non a seguito di un update che non aggiorna alcuna riga
            long dbVersion = values.getAsLong("DbVersion");
            // For an open activity, the stored DbVersion decides. Example: stored 4 and incoming 4
            // give UPDATE; stored 5 and incoming 4 leave NONE, so the method returns -1; no row at
            // all gives INSERT. DbVersion must be present in the values, since unboxing a missing
            // value throws NullPointerException.
            WriteAction writeAction = WriteAction.NONE;

            Cursor cursor = null;
            try {
                // Reads at most one row, and only its DbVersion, for the incoming SyncKey; the key
                // is bound as an argument rather than concatenated.
                cursor = database.query(
                        "tActualActivities",
                        new String[]{"DbVersion"},
                        whereClause,
                        whereArgs,
                        null,
                        null,
                        null,
                        "1");
                if (cursor != null && cursor.moveToNext()) {
                    long existingDbVersion;
                    existingDbVersion = cursor.getLong(cursor.getColumnIndex("DbVersion"));

                    // Equal versions count as current, so an incoming row with the same DbVersion
                    // still overwrites the stored one.
                    if (existingDbVersion <= dbVersion) {
                        writeAction = WriteAction.UPDATE;
                    }
                } else {
                    writeAction = WriteAction.INSERT;
                }
            } finally {
                if (cursor != null) cursor.close();
            }
            switch (writeAction) {
                case INSERT:
                    // Plain insert without replace, reached only when the read found no row with
                    // this SyncKey.
                    rowId = insertRow(database, "tActualActivities", values, false);
                    break;
                case UPDATE:
                    // Update only, with no insert fallback. The result is the number of rows
                    // changed, not a row id, and insert puts that count into the returned URI.
                    rowId = upsertRows(database, "tActualActivities", values, whereClause, whereArgs, false);
                    break;
                case NONE:
                    //non faccio nulla!
                    break;
            }
        }

        return rowId;
    }

    //--------------------------------------------------------------------------------------------//
    // insertArticleImage
    //--------------------------------------------------------------------------------------------//
    private long insertArticleImage(SQLiteDatabase database, ContentValues articleImageValues) {
        // _articleId is a control key, not a tImages column. It is read and then removed from the
        // caller's ContentValues before the insert, so the same object no longer carries it
        // afterwards. A missing _articleId throws when it is unboxed.
        long articleId = articleImageValues.getAsLong("_articleId");

        articleImageValues.remove("_articleId");
        long imageId;
        try {
            // The image is inserted first because its generated row id is the value that
            // tArticles.ImageId must point to.
            imageId = database.insertOrThrow("tImages", null, articleImageValues);
        } catch (SQLException s) {
            throw new SQLException(s.getMessage() + " - article image insert - insertOrThrow - " + DbStatics.buildInsertSql("tImages", articleImageValues));
        }

        // Links the new image to its article. Both callers run this method inside a transaction,
        // so a failure here also rolls back the image insert above.
        ContentValues articleValues = new ContentValues();
        articleValues.put("ImageId", imageId);
        String articleWhereClause = "_id = " + articleId;
        try {
            // If no article has this id, the update changes nothing and the new image row stays
            // unreferenced.
            database.update("tArticles", articleValues, articleWhereClause, null);
        } catch (SQLException s) {
            throw new SQLException(s.getMessage() + " - article image insert - " + DbStatics.buildUpdateSql("tArticles", articleImageValues, articleWhereClause, null));
        }

        return imageId;
    }

    //--------------------------------------------------------------------------------------------//
    // insertArticleImageInTransaction
    //--------------------------------------------------------------------------------------------//
    private long insertArticleImageInTransaction(SQLiteDatabase database, ContentValues articleImageValues) {
        // Makes the image insert and the article update commit together. An exception skips
        // setTransactionSuccessful, and endTransaction in finally then rolls both back.
        database.beginTransaction();
        try {
            long imageId = insertArticleImage(database, articleImageValues);
            database.setTransactionSuccessful();
            return imageId;
        } finally {
            database.endTransaction();
        }
    }

    //--------------------------------------------------------------------------------------------//
    // updateArticleImage
    //--------------------------------------------------------------------------------------------//
    private int updateArticleImage(SQLiteDatabase database, ContentValues articleImageValues) {
        // <objects>
        long articleId = articleImageValues.getAsLong("_articleId");
        // Incoming image version. Both _articleId and ImageTimestamp must be present, since each
        // is unboxed to a primitive long.
        long imageTimestamp = articleImageValues.getAsLong("ImageTimestamp");

        String articlesWhereClause = "tArticles._id = " + articleId;
        String imagesWhereClause = null;

        WriteAction writeAction = WriteAction.NONE;

        String[] projection = new String[]{
                "tImages._id AS _imageId",
                "tImages.ImageTimestamp"
        };

        Cursor cursor = null;
        try {
            // Gives one row per matching article, with null image columns when ImageId points at
            // no image, so a missing image can be told apart from a missing article.
            cursor = database.query(
                    "tArticles LEFT JOIN tImages ON tArticles.ImageId = tImages._id",
                    projection,
                    articlesWhereClause,
                    null,
                    null,
                    null,
                    null
            );
            // No article row leaves NONE. An article without an image gives INSERT. An existing
            // image gives UPDATE only when the incoming timestamp is strictly newer. Example:
            // stored 1000 with incoming 1000 returns 0 and writes nothing, while incoming 1001
            // updates the row.
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    if (cursor.isNull(cursor.getColumnIndex("_imageId"))) {
                        writeAction = WriteAction.INSERT;
                    } else {
                        long dbImageTimestamp = cursor.getLong(cursor.getColumnIndex("ImageTimestamp"));
                        if (imageTimestamp > dbImageTimestamp) {
                            writeAction = WriteAction.UPDATE;
                            // Targets the existing image row by its own _id rather than by
                            // SyncKey.
                            imagesWhereClause = "_id = " + cursor.getInt(cursor.getColumnIndex("_imageId"));
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        // </objects>

        // <actions>
        switch (writeAction) {
            case NONE:
                return 0;
            case INSERT:
                // Before inserting, any tImages row that already carries the incoming SyncKey is
                // deleted, so the new insert does not leave a second row with the same key.
                String syncKey = articleImageValues.getAsString("SyncKey");
                if (!TextUtils.isEmpty(syncKey)) {
                    database.delete("tImages", "SyncKey = ?", new String[]{syncKey});
                }

                // The returned image id is discarded. update reports 1 as the count of written
                // images.
                insertArticleImageInTransaction(database, articleImageValues);
                return 1;
            case UPDATE:
                try {
                    // Drops the control key so that it is not written as a tImages column; the
                    // INSERT path removes it inside insertArticleImage instead.
                    articleImageValues.remove("_articleId");
                    return database.update("tImages", articleImageValues, imagesWhereClause, null);
                } catch (SQLException s) {
                    throw new SQLException(s.getMessage() + " - " + DbStatics.buildUpdateSql("tImages", articleImageValues, imagesWhereClause, null));
                }
        }
        // </actions>

        return 0;
    }

    //--------------------------------------------------------------------------------------------//
    // upsertAttendance
    //--------------------------------------------------------------------------------------------//
    private long upsertAttendance(SQLiteDatabase database, ContentValues values) {
        // Merges an incoming attendance for a user. UserId, DbVersion and EntryTimestamp must all
        // be present, because each is unboxed to a primitive.
        long rowId = -1;

        long userId = values.getAsLong("UserId");
        long dbVersion = values.getAsLong("DbVersion");
        Long entryTimestamp = values.getAsLong("EntryTimestamp");
        long entryTimestampValue = entryTimestamp;

        WriteAction writeAction = WriteAction.NONE;

        String rowsWhereClause = null;

        // Looks for rows of the same user that are newer in both DbVersion and EntryTimestamp than
        // the incoming one. Example: incoming DbVersion 5 with EntryTimestamp 100 matches a stored
        // row with DbVersion 7 and EntryTimestamp 150, but not one with DbVersion 5.
        String versioningWhereClause = "UserId = " + userId + " AND DbVersion > " + dbVersion + " AND EntryTimestamp > " + entryTimestampValue;
        String[] projection = new String[]{
                "_id",
                "EntryTimestamp",
                "ExitTimestamp"
        };

        Cursor cursor = null;
        try {
            // Ordering by EntryTimestamp with limit 1 picks the earliest of those newer rows, so
            // only that one row is touched.
            cursor = database.query(
                    "tAttendances",
                    projection,
                    versioningWhereClause,
                    null,
                    null,
                    null,
                    "EntryTimestamp",
                    "1");
            // The read always ends in UPDATE or INSERT; if no newer row exists, the incoming
            // attendance is inserted as a whole.
            if (cursor != null && cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                rowsWhereClause = "_id = " + id;
                writeAction = WriteAction.UPDATE;
            } else {
                writeAction = WriteAction.INSERT;
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        switch (writeAction) {
            case INSERT:
                rowId = insertRow(database, "tAttendances", values, false);
                break;
            case UPDATE:
                // Only EntryTimestamp is copied into the found row; every other incoming column is
                // dropped. Example: the stored row with entry 150 becomes entry 100 and keeps its
                // own exit time and version.
                ContentValues contentValues = new ContentValues();
                contentValues.put("EntryTimestamp", entryTimestamp);
                rowId = upsertRows(database, "tAttendances", contentValues, rowsWhereClause, null, false);
                break;
            case NONE:
                //non faccio nulla!
                break;
        }

        return rowId;
    }

    //--------------------------------------------------------------------------------------------//
    // upsertAttributeValue
    //--------------------------------------------------------------------------------------------//
    private long upsertAttributeValue(SQLiteDatabase database, ContentValues values, boolean isSk) {
        long rowId = -1;

        // AttributeId and Timestamp must be present, since both are unboxed. In the non-Sk form,
        // ReferenceTableRowId must be present as well.
        long attributeId = values.getAsLong("AttributeId");
        // <objects>
        long timestamp = values.getAsLong("Timestamp");
        Long dbTimestamp = null;
        String whereClause;
        String[] whereArgs = null;
        String tableName;
        // Sk values are keyed by the referenced row's sync key, passed as a bound argument. Plain
        // values are keyed by a numeric row id concatenated into the clause.
        if(isSk){
            whereClause = "AttributeId = " + attributeId + " AND ReferenceTableRowSyncKey = ?";
            whereArgs = new String[]{values.getAsString("ReferenceTableRowSyncKey")};
            tableName = "tAttributeValuesSk";
        }
        else {
            whereClause = "AttributeId = " + attributeId + " AND ReferenceTableRowId = " + values.getAsLong("ReferenceTableRowId").longValue();
            tableName = "tAttributeValues";
        }
        Cursor cursor = null;
        try {
            // Reads the stored Timestamp for this attribute and referenced row; dbTimestamp stays
            // null when there is none.
            cursor = database.query(tableName, new String[]{"Timestamp"}, whereClause, whereArgs, null, null, null, "1");
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    dbTimestamp = cursor.getLong(cursor.getColumnIndex("Timestamp"));
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        // </objects>

        // <actions>
        if (dbTimestamp != null) {
            // Only a strictly newer timestamp replaces the stored values. Example: stored 200 and
            // incoming 200 writes nothing and returns -1, while incoming 201 updates and returns
            // the count of changed rows.
            if (timestamp > dbTimestamp) {
                rowId = upsertRows(database, tableName, values, whereClause, whereArgs, false);
            }
        } else {
            // With no stored row, the full incoming values are inserted and the new row id is
            // returned.
            rowId = insertRow(database, tableName, values, false);
        }
        // </actions>

        return rowId;
    }

    //--------------------------------------------------------------------------------------------//
    // upsertDocument
    //--------------------------------------------------------------------------------------------//
    private long upsertDocument(SQLiteDatabase database, ContentValues values) {
        // Stores a document keyed by SyncKey. When a row already exists, DocumentTimestamp must be
        // present, since it is unboxed for the comparison.
        long rowId = -1;

        Long incomingTimestamp = values.getAsLong("DocumentTimestamp");

        String syncKey = values.getAsString("SyncKey");
        String[] projection = new String[]{
                "DocumentTimestamp"
        };
        String whereClause = "SyncKey = ?";
        String[] whereArgs = new String[]{syncKey};

        Long localTimestamp = null;
        Cursor cursor = null;
        try {
            cursor = database.query("tDocuments", projection, whereClause, whereArgs, null, null, null, "1");
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    localTimestamp = cursor.getLong(cursor.getColumnIndex("DocumentTimestamp"));
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        if (localTimestamp != null) {
            // A newer incoming timestamp also sets StateId to 2 in the written values. An older or
            // equal one removes DocumentTimestamp, so the stored timestamp survives while the
            // other incoming columns are still written. Example: stored 500 and incoming 400 keeps
            // 500.
            if (incomingTimestamp > localTimestamp) {
                values.put("StateId", 2);
            } else {
                values.remove("DocumentTimestamp");
            }
            // Update only. The row is known to exist, so the result is a changed-row count rather
            // than a row id.
            rowId = this.upsertRows(database, "tDocuments", values, whereClause, whereArgs, false);
        } else {
            // A new document is inserted with whatever StateId the caller supplied.
            rowId = insertRow(database, "tDocuments", values, false);
        }

        return rowId;
    }

    /**
     * With replace, SQLite's REPLACE conflict resolution deletes rows that collide on a unique
     * constraint and then inserts; without it, the insert fails on such a collision. In both cases
     * a failure is rethrown as an SQLException whose message carries the INSERT text built by
     * DbStatics.buildInsertSql.
     */
    private long insertRow(SQLiteDatabase database, String tableName, ContentValues rowValues, boolean replace) {

        if (replace) {
            try {
                long rowId = database.replaceOrThrow(
                        tableName,
                        null,
                        rowValues);
                return rowId;
            } catch(SQLException s) {
                String errorMessage = s.getMessage() + " - replaceOrThrow - " + DbStatics.buildInsertSql(tableName, rowValues);
                throw new SQLException(errorMessage);
            }
        } else {
            try {
                long rowId = database.insertOrThrow(
                        tableName,
                        null,
                        rowValues);
                return rowId;
            } catch(SQLException s) {
                String errorMessage = s.getMessage() + " - insertOrThrow - " + DbStatics.buildInsertSql(tableName, rowValues);
                throw new SQLException(errorMessage);
            }
        }
    }

    //--------------------------------------------------------------------------------------------//
    // upsertNotificationTargetUser
    //--------------------------------------------------------------------------------------------//
    /**
     * Inserisce la riga target user se non esiste
     * oppure aggiorna la read date se la riga target user esiste
     */
    private long upsertNotificationTargetUser(SQLiteDatabase database, ContentValues values) {
        // NotificationId and UserId must be present, since both are unboxed. ReadTimestamp may be
        // absent.
        long rowId = -1;

        long notificationId = values.getAsLong("NotificationId");
        long userId = values.getAsLong("UserId");
        Long incomingReadTimestamp = values.getAsLong("ReadTimestamp");

        boolean notificationExists = false;
        boolean targetUserExists = false;
        Long userLocalReadTimestamp = null;

        // The left join returns the notification row whenever it exists, with the target-user
        // columns null when this user has no row. One query therefore answers both existence
        // questions.
        String notificationWhereClause = "_no._id = " + notificationId;
        String notificationTableName = "tNotifications _no LEFT JOIN tNotificationTargetUsers _ta ON _no._id = _ta.NotificationId AND _ta.UserId = " + userId;
        String[] notificationProjection = new String[]{
                "_ta.NotificationId",
                "_ta.ReadTimestamp"
        };

        Cursor cursor = null;
        try {
            cursor = database.query(
                    notificationTableName,
                    notificationProjection,
                    notificationWhereClause,
                    null,
                    null,
                    null,
                    null,
                    "1");
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    notificationExists = true;

                    // A non-null NotificationId from the _ta side means the user's target row
                    // exists.
                    targetUserExists = !cursor.isNull(cursor.getColumnIndex("NotificationId"));

                    if(!cursor.isNull(cursor.getColumnIndex("ReadTimestamp"))) {
                        userLocalReadTimestamp = cursor.getLong(cursor.getColumnIndex("ReadTimestamp"));
                    }
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        // A missing notification leaves rowId at -1 and writes nothing. A missing target row is
        // inserted. An existing row is updated only when the incoming read time is present and not
        // older than the local one. Example: local 300 with incoming 300 updates, while incoming
        // 250 or null returns 0.
        if(notificationExists) {
            if (!targetUserExists) {
                rowId = insertRow(database, "tNotificationTargetUsers", values, false);
            } else if (incomingReadTimestamp != null && (userLocalReadTimestamp == null || incomingReadTimestamp >= userLocalReadTimestamp)) {
                String targetUsersWhereClause = "NotificationId = " + notificationId + " AND UserId = " + userId;
                rowId = upsertRows(database, "tNotificationTargetUsers", values, targetUsersWhereClause, null, false);
            } else {
                //nothing to do
                rowId = 0;
            }
        } else {
            //la notifica deve esistere per poterle inserire
        }

        return rowId;
    }

    //--------------------------------------------------------------------------------------------//
    // upsertRows
    //--------------------------------------------------------------------------------------------//
    private int upsertRows(SQLiteDatabase database, String tableName, ContentValues rowValues, String whereClause, String[] whereArgs, boolean allowInsert) {
        // Updates first and, only when no row matched and allowInsert is true, inserts the same
        // values. The inserted row receives only the columns in rowValues, not the where clause,
        // so the key columns must be among the values for a later update to find it. The result is
        // a row count: 1 after an insert.
        boolean performedInsert = false;
        int rowsCount;
        try {
            rowsCount = database.update(tableName, rowValues, whereClause, whereArgs);
            if (rowsCount == 0 && allowInsert) {
                performedInsert = true;
                database.insertOrThrow(tableName, null, rowValues);
                rowsCount = 1;
            }
            return rowsCount;
        } catch (SQLException s) {
            // The message names the step that failed: the UPDATE text when the update threw, and
            // the INSERT text when the fallback insert threw.
            if (!performedInsert) {
                throw new SQLException(s.getMessage() + (allowInsert ? " - upsert" : "") + " - " + DbStatics.buildUpdateSql(tableName, rowValues, whereClause, whereArgs));
            } else {
                throw new SQLException(s.getMessage() + " - upsert - " + DbStatics.buildInsertSql(tableName, rowValues));
            }
        }
    }

    //--------------------------------------------------------------------------------------------//
    // insertUserImage
    //--------------------------------------------------------------------------------------------//
    private long insertUserImage(SQLiteDatabase database, ContentValues userImageValues) {
        // Same protocol as insertArticleImage: _userId is read, then removed from the caller's
        // values before they are inserted into tImages, and a missing _userId throws when it is
        // unboxed.
        long userId = userImageValues.getAsLong("_userId");

        userImageValues.remove("_userId");
        long imageId;
        try {
            imageId = database.insertOrThrow("tImages", null, userImageValues);
        } catch (SQLException s) {
            throw new SQLException(s.getMessage() + " - user image insert - insertOrThrow - " + DbStatics.buildInsertSql("tImages", userImageValues));
        }

        // The new image id becomes tUsers.PhotoId. If no user has this id, the image stays
        // unreferenced.
        ContentValues userValues = new ContentValues();
        userValues.put("PhotoId", imageId);
        String userWhereClause = "_id = " + userId;
        try {
            database.update("tUsers", userValues, userWhereClause, null);
        } catch (SQLException s) {
            throw new SQLException(s.getMessage() + " - user image insert - " + DbStatics.buildUpdateSql("tUsers", userImageValues, userWhereClause, null));
        }

        return imageId;
    }

    //--------------------------------------------------------------------------------------------//
    // insertUserImageInTransaction
    //--------------------------------------------------------------------------------------------//
    private long insertUserImageInTransaction(SQLiteDatabase database, ContentValues userImageValues) {
        // Commits the image insert and the PhotoId update together; an exception rolls both back
        // when endTransaction runs in finally.
        database.beginTransaction();
        try {
            long imageId = insertUserImage(database, userImageValues);
            database.setTransactionSuccessful();
            return imageId;
        } finally {
            database.endTransaction();
        }
    }

    //--------------------------------------------------------------------------------------------//
    // updateUserImage
    //--------------------------------------------------------------------------------------------//
    private int updateUserImage(SQLiteDatabase database, ContentValues userImageValues) {
        // <objects>
        long userId = userImageValues.getAsLong("_userId");
        // _userId and ImageTimestamp must both be present, since each is unboxed.
        long imageTimestamp = userImageValues.getAsLong("ImageTimestamp");

        String usersWhereClause = "tUsers._id = " + userId;
        String imagesWhereClause = null;

        WriteAction writeAction = WriteAction.NONE;

        String[] projection = new String[]{
                "tImages._id AS _imageId",
                "tImages.ImageTimestamp"
        };

        Cursor cursor = null;
        try {
            // One row per matching user, with null image columns when PhotoId matches no image.
            cursor = database.query(
                    "tUsers LEFT JOIN tImages ON tUsers.PhotoId = tImages._id",
                    projection,
                    usersWhereClause,
                    null,
                    null,
                    null,
                    null
            );
            // Same decision as for article images: no user gives NONE, a user without a photo
            // gives INSERT, and a strictly newer timestamp gives UPDATE of the existing image by
            // its _id. Equal timestamps write nothing and return 0.
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    if (cursor.isNull(cursor.getColumnIndex("_imageId"))) {
                        writeAction = WriteAction.INSERT;
                    } else {
                        long dbImageTimestamp = cursor.getLong(cursor.getColumnIndex("ImageTimestamp"));
                        if (imageTimestamp > dbImageTimestamp) {
                            writeAction = WriteAction.UPDATE;
                            imagesWhereClause = "_id = " + cursor.getInt(cursor.getColumnIndex("_imageId"));
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        // </objects>

        // <actions>
        switch (writeAction) {
            case NONE:
                return 0;
            case INSERT:
                // Deletes any leftover image with the incoming SyncKey before inserting, so the
                // insert does not leave two rows with that key.
                String syncKey = userImageValues.getAsString("SyncKey");
                if (!TextUtils.isEmpty(syncKey)) {
                    database.delete("tImages", "SyncKey = ?", new String[]{syncKey});
                }

                insertUserImageInTransaction(database, userImageValues);
                return 1;
            case UPDATE:
                try {
                    // Removes the control key before writing the remaining values into the
                    // existing image row.
                    userImageValues.remove("_userId");
                    return database.update("tImages", userImageValues, imagesWhereClause, null);
                } catch (SQLException s) {
                    throw new SQLException(s.getMessage() + " - " + DbStatics.buildUpdateSql("tImages", userImageValues, imagesWhereClause, null));
                }
        }
        // </actions>

        return 0;
    }

    //--------------------------------------------------------------------------------------------//
    // denormalizeStores
    //--------------------------------------------------------------------------------------------//
    public static void denormalizeStores(SQLiteDatabase writableDatabase) {
        // Rebuilds the derived columns of every store in two phases: one pass over all rows
        // computes ContentValues in memory, and one update per store writes them afterwards.
        // pathFormattedByHierarchyString and idByHierarchyString let a child find its parent's
        // path and id by the parent's HierarchyString.
        Map<String, String> pathFormattedByHierarchyString = new HashMap<>();
        Map<String, Integer> idByHierarchyString = new HashMap<>();
        SparseArray<ContentValues> contentValuesById = new SparseArray<>();

        Cursor cursor = null;
        try {
            // Rows are read ordered by Level. A parent must be read before its children, because
            // the lookups below only find entries for rows already processed.
            cursor = writableDatabase.query("tStores", new String[]{"_id", "Code", "HierarchyString", "ParentHierarchyString"}, null, null, null, null, "Level");

            ContentValues storeValues;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    storeValues = new ContentValues();
                    contentValuesById.put(id, storeValues);

                    String code = cursor.getString(cursor.getColumnIndex("Code"));
                    // Doubles every % in the code, so that String.format later prints it literally
                    // instead of reading it as a format directive.
                    String escapedCode = code.replaceAll("%", "%%");
                    String hierarchyString = cursor.getString(cursor.getColumnIndex("HierarchyString"));
                    idByHierarchyString.put(hierarchyString, id);

                    String parentHierarchyString = cursor.getString(cursor.getColumnIndex("ParentHierarchyString"));

                    Integer parentId = null;
                    String pathPrefixFormatted = "";
                    if (parentHierarchyString != null) {
                        // Marks the parent as having descendants. The parent's own iteration
                        // already put false there earlier, so this later put of true wins.
                        parentId = idByHierarchyString.get(parentHierarchyString);
                        ContentValues parentStoreValues= parentId != null ? contentValuesById.get(parentId) : null;
                        if (parentStoreValues != null) parentStoreValues.put("HasDescendants", true);

                        String parentPathFormatted = pathFormattedByHierarchyString.get(parentHierarchyString);
                        if(parentPathFormatted == null) {
                            ErrorsStatics.saveErrorEvent(logTag, "Dati incoerenti", "Parent mancante per lo store " + id, "DbStatics", "storesDenormalization");
                        } else {
                            parentPathFormatted.replaceAll("%", "%%");
                        }
                        // The prefix is the parent's formatted path followed by the %1$s separator
                        // slot. A root store keeps an empty prefix, and PathPrefixFormatted is
                        // stored still holding the placeholder and the %% escapes.
                        pathPrefixFormatted = parentPathFormatted + "%1$s";
                    }
                    storeValues.put("PathPrefixFormatted", pathPrefixFormatted);

                    // Example: root code A gives path A. Child B gets prefix A%1$s, and its Path
                    // becomes A > B after formatting with " > ". Grandchild C gets A > B > C. A
                    // root code of 5% is kept as 5%% in the map and comes out as 5% in Path.
                    String pathFormatted = pathPrefixFormatted + escapedCode;
                    pathFormattedByHierarchyString.put(hierarchyString, pathFormatted);
                    storeValues.put("Path", String.format(pathFormatted, " > "));

                    storeValues.put("ParentId", parentId);
                    // Every store starts with HasDescendants false; it becomes true only when a
                    // later child row writes into the same ContentValues.
                    storeValues.put("HasDescendants", false);
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        // Writes the computed values back by _id once the cursor has been closed, so no update
        // runs while the query is still being read.
        for (int index = 0; index < contentValuesById.size(); index++) {
            int id = contentValuesById.keyAt(index);
            ContentValues storeValues = contentValuesById.valueAt(index);
            writableDatabase.update("tStores", storeValues, "_id = " + id, null);
        }
    }

    //--------------------------------------------------------------------------------------------//
    // walCheckpoint
    //--------------------------------------------------------------------------------------------//
    private HashMap walCheckpoint() {
        HashMap hashMap = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = this.databaseHelper.getWritableDatabase();
            String sql = "PRAGMA wal_checkpoint(full);";
            cursor = database.rawQuery(sql, null);
            if (cursor != null) {
                hashMap = new HashMap();
                if (cursor.moveToNext()) {
                    for (int index = 0; index < cursor.getColumnCount(); index++) {
                        String name = cursor.getColumnName(index);
                        String value = cursor.getString(index);
                        hashMap.put(name, value);
                    }
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return hashMap;
    }

    private void optimizeDb() {
        SQLiteDatabase database = this.databaseHelper.getWritableDatabase();
        String sql = "PRAGMA optimize(0x02)";
        database.execSQL(sql);
    }

    //--------------------------------------------------------------------------------------------//
    // updateLastNotification
    //--------------------------------------------------------------------------------------------//
    private void updateLastNotification(SQLiteDatabase database, String maxNotificationsPerUser) {
        // The limit is parsed as a long and written back as text, so only a plain number, after
        // trimming, reaches the SQL string. A non-numeric value throws NumberFormatException, and
        // null becomes NULL, which makes the Count comparison never true, so no row is updated.
        String maxNotificationsValue = (maxNotificationsPerUser == null) ? "NULL" : String.valueOf(Long.parseLong(maxNotificationsPerUser.trim()));
        // For each user, _t2 finds any target row with an earlier ShowingTimestamp, or with the
        // same timestamp and a lower NotificationId. Requiring _t2 to be null keeps only the
        // user's earliest row, and only users whose total target rows number below the limit
        // qualify. Example: rows n10 at 500 and n11 at 300 with limit 5 flag n11; with limit 2
        // nothing changes. Other rows are never reset to 0.
        String sql = "UPDATE tNotificationTargetUsers SET IsServerLastNotification = 1 " +
                " WHERE EXISTS (" +
                "SELECT * FROM " +
                " ( SELECT " +
                " _ta.NotificationId AS NotificationId " +
                ", _ta.UserId AS UserId " +
                ", _no.ShowingTimestamp AS ShowingTimestamp " +
                " FROM tNotificationTargetUsers _ta " +
                " JOIN tNotifications _no ON _ta.NotificationId = _no._id) AS _t1 " +
                " JOIN ( SELECT UserId AS UserId , COUNT(*) AS Count FROM tNotificationTargetUsers GROUP BY UserId ) AS _co ON _t1.UserId = _co.UserId " +
                "LEFT OUTER JOIN " +
                " ( SELECT " +
                " _ta.NotificationId AS NotificationId " +
                ", _ta.UserId AS UserId " +
                ", _no.ShowingTimestamp AS ShowingTimestamp " +
                " FROM tNotificationTargetUsers _ta " +
                " JOIN tNotifications _no ON _ta.NotificationId = _no._id) AS _t2 ON _t1.UserId = _t2.UserId  AND (_t1.ShowingTimestamp > _t2.ShowingTimestamp OR (_t1.ShowingTimestamp = _t2.ShowingTimestamp AND _t1.NotificationId > _t2.NotificationId)) " +
                "WHERE _t2.UserId IS NULL AND _co.Count < " + maxNotificationsValue + " " +
                "AND _t1.UserId = tNotificationTargetUsers.UserId AND _t1.Notificationid = tNotificationTargetUsers.NotificationId)";
        database.execSQL(sql);
    }

    //--------------------------------------------------------------------------------------------//
    // applyBatch
    //--------------------------------------------------------------------------------------------//
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Runs the whole batch in one transaction. Each operation calls back into this provider's
        // insert, update or delete on the same database, so a failure anywhere rolls back every
        // earlier operation in the batch.
        SQLiteDatabase database = this.databaseHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            int operationsCount = operations.size();
            ContentProviderResult[] results = new ContentProviderResult[operationsCount];
            for (int index = 0; index < operationsCount; index++) {
                try {
                    // Passing the partial results array lets an operation refer back to the
                    // outcome of an earlier one in the same batch.
                    results[index] = operations.get(index).apply(this, results, index);
                } catch (Exception e) {
                    // Any exception from an operation is rethrown as
                    // OperationApplicationException. This skips setTransactionSuccessful, so
                    // endTransaction discards the batch.
                    throw new OperationApplicationException(e.getMessage(), e);
                }
            }
            database.setTransactionSuccessful();
            return results;
        } finally {
            database.endTransaction();
        }
    }

    //--------------------------------------------------------------------------------------------//
    // bulkInsert
    //--------------------------------------------------------------------------------------------//
    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
        // Unknown URIs are rejected before any database access, so no transaction is opened for
        // them.
        if (uriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new UnsupportedOperationException("Uri sconosciuto: " + uri);
        }

        String replaceString = uri.getQueryParameter("replace");

        // Only the literal value true, in any letter case, enables REPLACE; any other value, or an
        // absent parameter, means a plain insert.
        boolean replace = (replaceString != null) && (replaceString.toLowerCase().equals("true"));

        SQLiteDatabase database = this.databaseHelper.getWritableDatabase();
        // Looked up after the NO_MATCH check, so the cast always receives a registered constant.
        UriRoute uriRoute = (UriRoute) routesByCode.get(uriMatcher.match(uri));

        database.beginTransaction();
        try {
            switch (uriRoute) {
                case USER_IMAGE_UPSERT: {
                    for (ContentValues values : valuesArray) {
                        // Unlike update, bulkInsert inserts every image without comparing
                        // timestamps. Each values object loses its _userId or _articleId key
                        // during the insert.
                        insertUserImage(database, values);
                    }
                    break;
                }
                case ARTICLE_IMAGE_UPSERT: {
                    for (ContentValues values : valuesArray) {
                        insertArticleImage(database, values);
                    }
                    break;
                }
                default: {
                    String target = uriRoute.target;
                    for (ContentValues values : valuesArray) {
                        // Any failing row throws out of the loop before setTransactionSuccessful,
                        // so either every row is stored or none is.
                        insertRow(database, target, values, replace);
                    }
                    break;
                }
            }
            database.setTransactionSuccessful();
            // Reports the number of values supplied, which is also the number stored because any
            // failure throws instead. An empty array commits an empty transaction and returns 0.
            return valuesArray.length;
        } finally {
            database.endTransaction();
        }
    }

    //--------------------------------------------------------------------------------------------//
    // call
    //--------------------------------------------------------------------------------------------//
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        MaintenanceCommand maintenanceCommand = MaintenanceCommand.valueOf(method);
        switch (maintenanceCommand) {
            case FLUSH_DB: {
                // The checkpoint's result columns are not returned; the caller only sees an empty
                // Bundle when a result map was produced, and null otherwise.
                if(walCheckpoint() != null) {
                    return new Bundle();
                }
                break;
            }
            case CLOSE_DB: {
                closeDb();
                break;
            }
            case RESET_DB: {
                // Delegated to the helper; the tables dropped are defined in IridayDbHelper.
                this.databaseHelper.dropAllTables();
                break;
            }
            case CLEAN_DB_EXCEPT_ERRORS: {
                //Cancella i dati ad esclusione degli errori
                this.databaseHelper.deleteAllRows(new String[]{"tErrors"});
                break;
            }
            case PING:{
                // Only asks the helper for the writable database, which opens it, or creates it if
                // needed, without running any statement.
                this.databaseHelper.getWritableDatabase();
                break;
            }
            case ANALYZE_DB:{
                analyzeDb();
                break;
            }
            case OPTIMIZE_DB:{
                optimizeDb();
                break;
            }
        }
        // Every command except a successful FLUSH_DB returns null to the caller.
        return null;
    }

    //--------------------------------------------------------------------------------------------//
    // delete
    //--------------------------------------------------------------------------------------------//
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new UnsupportedOperationException("Uri sconosciuto: " + uri);
        }

        SQLiteDatabase database = this.databaseHelper.getWritableDatabase();
        switch ((UriRoute) routesByCode.get(uriMatcher.match(uri))) {
            case CALL:
            case RAW_QUERY: {
                // For CALL and RAW_QUERY the selection is executed as a complete statement.
                // Selection arguments are not applied, and the method returns -1 because execSQL
                // reports no row count.
                database.execSQL(selection);
                break;
            }
            case ERRORS_PURGE:{ //lascio solo i 30 errori più recenti
                // Ranking is by _id, the highest kept. Example: with 45 rows the 15 lowest ids are
                // deleted; with 30 or fewer nothing is removed.
                String sql = "DELETE FROM tErrors WHERE _id NOT IN (SELECT _id FROM tErrors ORDER BY _id DESC LIMIT 30)";
                try{
                    database.execSQL(sql);
                }catch (SQLException s){
                    throw new SQLException(s.getMessage() + " - " + sql);
                }
                break;
            }
            case QUALITY_CONTROL_RECORDS_PURGE: {
                // Deletes quality control records that no longer have any value pointing at their
                // SyncKey.
                String sql = "DELETE FROM tQualityControlRecords WHERE NOT EXISTS (SELECT * FROM tQualityControlValues WHERE tQualityControlValues.QualityControlRecordSyncKey = tQualityControlRecords.SyncKey)";
                try{
                    database.execSQL(sql);
                }catch (SQLException s){
                    throw new SQLException(s.getMessage() + " - " + sql);
                }
                break;
            }
            case IMAGES_PURGE: {
                // Only images with TypeId 0 are candidates, and only when no user's PhotoId
                // references them. Article images are not checked here.
                String sql = "DELETE FROM tImages WHERE TypeId = 0 AND NOT EXISTS (" +
                        " SELECT * FROM tUsers _us " +
                        " WHERE _us.PhotoId = tImages._id" +
                        ")";
                try{
                    database.execSQL(sql);
                }catch (SQLException s){
                    throw new SQLException(s.getMessage() + " - " + sql);
                }
                break;
            }
            case LOTS_PURGE:{
                // A lot is deleted only when it is older than a fixed offset of 1209600000 before
                // ServerTimeClock.now() and nothing refers to it: no stock, no article using it as
                // production lot, no equipment article owning it, no movement and no equipment
                // serial-number activity.
                String sql = "DELETE FROM tLots" +
                        " WHERE UpdateTimestamp < " + (ServerTimeClock.now() - 1209600000L) +
                        " AND NOT EXISTS (SELECT * FROM tStoreStocks _st WHERE _st.LotId = tLots._id)" +
                        " AND NOT EXISTS (SELECT * FROM tArticles _ar WHERE _ar.ProductionLotId = tLots._id OR (_ar._id = tLots.ArticleId AND _ar.IsEquipment = 1))" +
                        " AND NOT EXISTS (SELECT * FROM tStoreMovements _sm WHERE _sm.LotId = tLots._id)" +
                        " AND NOT EXISTS (SELECT * FROM tActualActivitiesForEquipmentSerialNumbers _sn WHERE _sn.LotId = tLots._id)";
                try{
                    database.execSQL(sql);
                }catch (SQLException s){
                    throw new SQLException(s.getMessage() + " - " + sql);
                }
                break;
            }
            case STORE_MOVEMENTS_OLD_PURGE:{
                // Removes movements that are not part of a picking list, have SyncState 2, and
                // have a Timestamp older than the same 1209600000 offset from
                // ServerTimeClock.now().
                String sql = "DELETE FROM tStoreMovements"+
                        " WHERE PickingListSyncKey IS NULL " +
                        " AND Timestamp < " + (ServerTimeClock.now() - 1209600000L) +
                        " AND SyncState = 2";
                try{
                    database.execSQL(sql);
                }catch (SQLException s){
                    throw new SQLException(s.getMessage() + " - " + sql);
                }
                break;
            }
            case ATTRIBUTES_PURGE:{
                // Deletes values whose attribute and referenced row no longer pair up for any of
                // the three supported tables: tArticles, tOrders and tArticleStages. A value
                // survives if at least one of the three checks finds its attribute and row.
                String valuesSql = "DELETE FROM tAttributeValues WHERE NOT EXISTS ( SELECT * FROM tAttributes _at  JOIN tArticles _ar WHERE _at.TableName = 'tArticles' AND tAttributeValues.AttributeId = _at._id AND tAttributeValues.ReferenceTableRowId = _ar._id) AND NOT EXISTS( SELECT * FROM tAttributes _at  JOIN tOrders _or  WHERE _at.TableName = 'tOrders' AND tAttributeValues.AttributeId = _at._id AND tAttributeValues.ReferenceTableRowId = _or._id) AND NOT EXISTS( SELECT * FROM tAttributes _at  JOIN tArticleStages _as  WHERE _at.TableName = 'tArticleStages' AND tAttributeValues.AttributeId = _at._id AND tAttributeValues.ReferenceTableRowId = _as._id)";
                try{
                    database.execSQL(valuesSql);
                }catch (SQLException s){
                    throw new SQLException(s.getMessage() + " - " + valuesSql);
                }

                // Sync-key values are checked only against tTickets, matching
                // ReferenceTableRowSyncKey to the ticket SyncKey.
                String valuesSkSql = "DELETE FROM tAttributeValuesSk WHERE NOT EXISTS ( SELECT * FROM tAttributes _at  JOIN tTickets _ti WHERE _at.TableName = 'tTickets' AND tAttributeValuesSk.AttributeId = _at._id AND tAttributeValuesSk.ReferenceTableRowSyncKey = _ti.SyncKey)";
                try{
                    database.execSQL(valuesSkSql);
                }catch (SQLException s){
                    throw new SQLException(s.getMessage() + " - " + valuesSkSql);
                }

                // Same three-table check for selected choices, reaching the attribute through the
                // choice's AttributeId.
                String selectedChoicesSql = "DELETE FROM tAttributeSelectedChoices WHERE NOT EXISTS ( SELECT * FROM tAttributes _at  JOIN tArticles _ar ON _at.TableName = 'tArticles' JOIN tAttributeChoices _ac ON _at._id = _ac.AttributeId WHERE tAttributeSelectedChoices.ChoiceId = _ac._id AND tAttributeSelectedChoices.ReferenceTableRowId = _ar._id) AND NOT EXISTS( SELECT * FROM tAttributes _at  JOIN tOrders _or ON _at.TableName = 'tOrders' JOIN tAttributeChoices _ac ON _at._id = _ac.AttributeId WHERE tAttributeSelectedChoices.ChoiceId = _ac._id AND tAttributeSelectedChoices.ReferenceTableRowId = _or._id) AND NOT EXISTS( SELECT * FROM tAttributes _at  JOIN tArticleStages _as ON _at.TableName = 'tArticleStages' JOIN tAttributeChoices _ac ON _at._id = _ac.AttributeId WHERE tAttributeSelectedChoices.ChoiceId = _ac._id AND tAttributeSelectedChoices.ReferenceTableRowId = _as._id)";
                try{
                    database.execSQL(selectedChoicesSql);
                }catch (SQLException s){
                    throw new SQLException(s.getMessage() + " - " + selectedChoicesSql);
                }

                // Ticket-only check for sync-key selected choices, through each choice's
                // attribute.
                String selectedChoicesSkSql = "DELETE FROM tAttributeSelectedChoicesSk WHERE NOT EXISTS ( SELECT * FROM tAttributes _at  JOIN tTickets _ar ON _at.TableName = 'tTickets' JOIN tAttributeChoices _ac ON _at._id = _ac.AttributeId WHERE tAttributeSelectedChoicesSk.ChoiceId = _ac._id AND tAttributeSelectedChoicesSk.ReferenceTableRowSyncKey = _ar.SyncKey)";
                try{
                    database.execSQL(selectedChoicesSkSql);
                }catch (SQLException s){
                    throw new SQLException(s.getMessage() + " - " + selectedChoicesSkSql);
                }
                break;
            }
            case DOCUMENTS_PURGE:{
                // Each document statement removes rows of one TableName whose referenced row no
                // longer exists; each runs separately, so a failure reports the exact statement
                // that failed.
                String orderDocumentsSql = "DELETE FROM tDocuments WHERE tDocuments.TableName = 'tOrders' AND NOT EXISTS ( SELECT * FROM tOrders _or  WHERE _or._id = tDocuments.ReferenceTableRowId)";
                try{
                    database.execSQL(orderDocumentsSql);
                }catch (SQLException s){
                    throw new SQLException(s.getMessage() + " - " + orderDocumentsSql);
                }

                String articleDocumentsSql = "DELETE FROM tDocuments WHERE tDocuments.TableName = 'tArticles' AND NOT EXISTS ( SELECT * FROM tArticles _ar  WHERE _ar._id = tDocuments.ReferenceTableRowId)";
                try{
                    database.execSQL(articleDocumentsSql);
                }catch (SQLException s){
                    throw new SQLException(s.getMessage() + " - " + articleDocumentsSql);
                }

                String articleStageDocumentsSql = "DELETE FROM tDocuments WHERE tDocuments.TableName = 'tArticleStages' AND NOT EXISTS ( SELECT * FROM tArticleStages _as  WHERE _as._id = tDocuments.ReferenceTableRowId)";
                try{
                    database.execSQL(articleStageDocumentsSql);
                }catch (SQLException s){
                    throw new SQLException(s.getMessage() + " - " + articleStageDocumentsSql);
                }

                String quizQuestionDocumentsSql = "DELETE FROM tDocuments WHERE tDocuments.TableName = 'tQuizQuestions' AND NOT EXISTS ( SELECT * FROM tQuizQuestions _qq  WHERE _qq._id = tDocuments.ReferenceTableRowId)";
                try{
                    database.execSQL(quizQuestionDocumentsSql);
                }catch (SQLException s){
                    throw new SQLException(s.getMessage() + " - " + quizQuestionDocumentsSql);
                }

                String quizTopicDocumentsSql = "DELETE FROM tDocuments WHERE tDocuments.TableName = 'tQuizTopics' AND NOT EXISTS ( SELECT * FROM tQuizTopics _qt  WHERE _qt._id = tDocuments.ReferenceTableRowId)";
                try{
                    database.execSQL(quizTopicDocumentsSql);
                }catch (SQLException s){
                    throw new SQLException(s.getMessage() + " - " + quizTopicDocumentsSql);
                }

                // Ticket documents additionally must be older than a fixed offset of 86400000
                // before ServerTimeClock.now(), so a document whose ticket has not yet arrived is
                // kept for that span.
                String ticketDocumentsSql = "DELETE FROM tDocuments WHERE tDocuments.TableName = 'tTickets' AND DocumentTimestamp < " + (ServerTimeClock.now() - 86400000L) + " AND NOT EXISTS ( SELECT * FROM tTickets _ti  WHERE _ti.SyncKey = tDocuments.ReferenceTableRowSyncKey)";
                try{
                    database.execSQL(ticketDocumentsSql);
                }catch (SQLException s){
                    throw new SQLException(s.getMessage() + " - " + ticketDocumentsSql);
                }
                break;
            }
            case PRODUCTION_ORDERS_PURGE: {
                // Only rows that are their own root, where _id equals RootArticleId, are
                // candidates, and only those no order article links to. Child articles are not
                // removed here.
                String sql = "DELETE FROM tArticles WHERE _id = RootArticleId AND NOT EXISTS (SELECT * FROM tOrderArticles WHERE tOrderArticles.ArticleId = tArticles._id)";
                try{
                    database.execSQL(sql);
                }catch (SQLException s){
                    throw new SQLException(s.getMessage() + " - " + sql);
                }
                break;
            }
            case ORDERS_PURGE: {
                // Removes orders left without any order article. Running PRODUCTION_ORDERS_PURGE,
                // then ORDERS_PURGE, then ORDER_GROUPS_PURGE lets each step see the orphans left
                // by the previous one.
                String sql = "DELETE FROM tOrders WHERE NOT EXISTS (SELECT * FROM tOrderArticles WHERE tOrderArticles.OrderId = tOrders._id)";
                try{
                    database.execSQL(sql);
                }catch (SQLException s){
                    throw new SQLException(s.getMessage() + " - " + sql);
                }
                break;
            }
            case ORDER_GROUPS_PURGE: {
                // Removes order groups that no remaining order references.
                String sql = "DELETE FROM tOrderGroups WHERE NOT EXISTS (SELECT * FROM tOrders WHERE tOrders.OrderGroupId = tOrderGroups._id)";
                try{
                    database.execSQL(sql);
                }catch (SQLException s){
                    throw new SQLException(s.getMessage() + " - " + sql);
                }
                break;
            }
            case MAINTENANCES_OLD_PURGE: {
                MaintenanceStatics.purgeOldMaintenances(database);
                break;
            }
            case USER_QUIZ_OLD_PURGE:{
                // Removes quizzes completed before an offset of 604800000 from
                // ServerTimeClock.now() and having SyncState 2.
                String statement = "DELETE FROM tUserQuizzes WHERE CompletedTimestamp < " + (ServerTimeClock.now() - 604800000L) + " AND SyncState = 2";
                try {
                    database.execSQL(statement);
                } catch (SQLException e) {
                    throw new SQLException(e.getMessage() + " - " + statement);
                }
                break;
            }
            case QUIZ_QUESTION_DISABLED_PURGE:{
                String sql = "DELETE FROM tQuizQuestions WHERE IsDisabled = 1 " +
                        " AND NOT EXISTS (" +
                            "SELECT * FROM tUserQuizQuestions _uqq " +
                            "WHERE _uqq.QuizQuestionId = tQuizQuestions._id" +
                        ")";
                // Holds DatabaseSchema.viewLock while deleting, so this statement cannot run
                // concurrently with other code that locks the same object.
                synchronized (DatabaseSchema.viewLock) {
                    try {
                        database.execSQL(sql);
                    } catch (SQLException s) {
                        throw new SQLException(s.getMessage() + " - " + sql);
                    }
                }
                break;
            }
            case TICKET_COMPLETED_PURGE:{
                // LocalDate.toString gives ISO text, which compares correctly as a string only
                // when CloseDateString uses the same format. minusMonths moves the day back to the
                // end of a shorter month when needed.
                String maxCloseDate = LocalDate.now().minusMonths(3).toString();

                String sql = "DELETE FROM tTickets WHERE CloseDateString <= '" + maxCloseDate + "'";
                try{
                    database.execSQL(sql);
                }catch (SQLException s){
                    throw new SQLException(s.getMessage() + " - " + sql);
                }

                break;
            }
            case ACTUAL_ACTIVITY_TEAMS_PURGE: {
                // Removes teams that no activity references through ActualActivityTeamSyncKey.
                String sql = "DELETE FROM tActualActivityTeams WHERE NOT EXISTS (SELECT * FROM tActualActivities _aa WHERE _aa.ActualActivityTeamSyncKey = tActualActivityTeams.SyncKey)";
                try{
                    database.execSQL(sql);
                }catch (SQLException s){
                    throw new SQLException(s.getMessage() + " - " + sql);
                }
                break;
            }
            default: {
                // Generic delete on the route's target with the caller's selection and arguments.
                // This is the only branch that returns a row count.
                String target = ((UriRoute) routesByCode.get(uriMatcher.match(uri))).target;
                try {
                    return database.delete(target, selection, selectionArgs);
                } catch(SQLException s) {
                    String statement = DbStatics.buildDeleteSql(target, selection, selectionArgs);
                    throw new SQLException(s.getMessage() + " - " + statement);
                }

            }
        }

        // Every special route above returns -1 because execSQL reports no count.
        return -1;
    }

    //--------------------------------------------------------------------------------------------//
    // insert
    //--------------------------------------------------------------------------------------------//
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The match code is computed once and reused both for the check and for the route lookup.
        int code = uriMatcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new UnsupportedOperationException("Uri sconosciuto: " + uri);
        }
        UriRoute uriRoute = (UriRoute) routesByCode.get(code);

        SQLiteDatabase database = this.databaseHelper.getWritableDatabase();
        long rowId;
        switch (uriRoute) {
            case ATTENDANCES_MERGE:
                rowId = upsertAttendance(database, values);
                break;
            case DOCUMENT_UPSERT:
                rowId = upsertDocument(database, values);
                break;
            case ACTUAL_ACTIVITY_UPSERT_WITH_CHECK:
                rowId = upsertActualActivity(database, values);
                break;
            case ATTRIBUTE_VALUE_UPSERT:
                rowId = upsertAttributeValue(database, values, false);
                break;
            case ATTRIBUTE_VALUE_SK_UPSERT:
                rowId = upsertAttributeValue(database, values, true);
                break;
            case NOTIFICATION_TARGET_USERS_UPSERT:
                rowId = upsertNotificationTargetUser(database, values);
                break;
            default: {
                // Only the literal value true, in any letter case, turns the default insert into a
                // REPLACE.
                String replaceString = uri.getQueryParameter("replace");
                boolean replace = (replaceString != null) && (replaceString.toLowerCase().equals("true"));
                String target = ((UriRoute) routesByCode.get(code)).target;

                rowId = insertRow(database, target, values, replace);
            }
        }

        // The id is appended as given. When a dedicated upsert returns -1, 0 or an update count,
        // that number appears in the URI instead of a real row id.
        Uri rowUri = ContentUris.withAppendedId(uri, rowId);

        return rowUri;
    }

    //--------------------------------------------------------------------------------------------//
    // onCreate
    //--------------------------------------------------------------------------------------------//
    @Override
    public boolean onCreate() {
        // Only constructs the helper; no database call is made here. The database is first
        // requested by the first entry point that runs.
        this.databaseHelper = new IridayDbHelper(getContext());

        return true;
    }

    //--------------------------------------------------------------------------------------------//
    // query
    //--------------------------------------------------------------------------------------------//
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The match result is recomputed below for the target and for the switch; each lookup
        // yields the same code for the same URI.
        if (uriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new UnsupportedOperationException("Uri sconosciuto: " + uri);
        }

        String distinctString = uri.getQueryParameter("distinct");
        // distinct is passed to SQLiteDatabase.query only in the default branch; RAW_QUERY and the
        // EXISTS routes ignore it.
        boolean distinct = (distinctString != null) && (distinctString.toLowerCase().equals("true"));

        String limit = uri.getQueryParameter("limit");
        String offset = uri.getQueryParameter("offset");

        // Builds SQLite's offset,limit text. Example: limit 20 with offset 40 gives 40,20; limit
        // 20 alone gives 20; neither leaves null, so no LIMIT clause is added.
        String limitExtended = "";
        if (!TextUtils.isEmpty(limit)) {
            limitExtended = limitExtended + limit;
            if (!TextUtils.isEmpty(offset)) {
                limitExtended = offset + "," + limitExtended;
            }
        }
        else if (!TextUtils.isEmpty(offset)) {
            // An offset needs a limit: the largest one SQLite takes.
            limitExtended = offset + "," + Long.MAX_VALUE;
        }
        if (TextUtils.isEmpty(limitExtended)) {
            limitExtended = null;
        }

        SQLiteDatabase database = this.databaseHelper.getWritableDatabase();
        String target = ((UriRoute) routesByCode.get(uriMatcher.match(uri))).target;

        // When locale is given, every '%1$s' in the target is replaced by it, with single quotes
        // doubled so the value stays inside its SQL string literal. Without it the target is used
        // unformatted.
        String locale = uri.getQueryParameter("locale");
        if (locale != null) {
            target = String.format(target, locale.replace("'", "''"));
        }

        Cursor cursor = null;
        switch ((UriRoute) routesByCode.get(uriMatcher.match(uri))) {
            case CALL: {
                throw new UnsupportedOperationException("Operazione non consentita per questo uri: " + uri);
            }
            case RAW_QUERY: {
                // The whole selection is the statement. Projection, selection arguments, sort
                // order and limit do not apply here.
                cursor = database.rawQuery(selection, null);
                break;
            }
            case CHILD_ARTICLE_EXISTS:
            case QUALITY_CONTROLS_EXISTS:
            case QUALITY_CONTROL_VALUES_EXISTS:
            case STOP_CAUSALS_EXIST:
            case REJECTED_CAUSALS_FOR_STAGE_EXIST:
            case REJECTED_CAUSALS_FOR_CHILDREN_EXIST:
            case GROUP_COMMON_MODEL_ARTICLES_EXIST:
            case ARTICLE_STAGE_NOT_CLOSED_EXISTS:
            case STOCK_EXISTS:
            case ARTICLE_STAGE_REQUIRED_QUANTITY_EXISTS:
            case PICKED_BY_PARENT_LOT_STORE_TOTAL_QUANTITIES_EXISTS:
            case PICKED_BY_ARTICLE_STAGE_LOT_STORE_TOTAL_QUANTITIES_EXISTS: {
                // Returns a single row with one column, _exists, set to 1 or 0. Because rawQuery
                // gets no arguments, the selection must contain literal values and no ?
                // placeholders.
                String sql = "SELECT EXISTS (SELECT 1 "
                        + "FROM " + target
                        + (!TextUtils.isEmpty(selection) ? " WHERE " + selection : "")
                        + ") AS _exists";
                cursor = database.rawQuery(sql, null);
                break;
            }
            default: {
                // All other routes go through the standard query with the caller's projection,
                // selection, arguments and sort order, with no GROUP BY or HAVING.
                cursor = database.query(distinct, target, projection, selection, selectionArgs, null, null, sortOrder, limitExtended);
                break;
            }
        }

        return cursor;
    }

    //--------------------------------------------------------------------------------------------//
    // update
    //--------------------------------------------------------------------------------------------//
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = uriMatcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new UnsupportedOperationException("Uri sconosciuto: " + uri);
        }
        UriRoute uriRoute = (UriRoute) routesByCode.get(code);

        String upsertString = uri.getQueryParameter("upsert");
        // Only the literal value true, in any letter case, lets the default branch insert when the
        // update matches no row.
        boolean upsert = (upsertString != null) && (upsertString.toLowerCase().equals("true"));

        SQLiteDatabase database = this.databaseHelper.getWritableDatabase();
        switch (uriRoute) {
            case STORES_DENORMALIZATION: {
                // Recomputes every store's derived columns; the method then returns -1, since no
                // count is collected.
                denormalizeStores(database);

                break;
            }
            case USER_IMAGE_UPSERT:
                // Timestamp-checked write of a user's image: the return value is 0 when nothing
                // was written, 1 after an insert, or the number of rows updated.
                return updateUserImage(database, values);
            case CALL:
            case NOTIFICATION_TARGET_USERS_UPSERT: {
                // CALL has no table, and notification target users must be written through insert,
                // where the read-timestamp check lives.
                throw new UnsupportedOperationException("Operazione non consentita per questo uri: " + uri);
            }
            case ARTICLE_IMAGE_UPSERT:
                return updateArticleImage(database, values);
            case SET_LAST_NOTIFICATION_PER_USER_ON_FIRST_SYNC: {
                // Passes the raw int1 parameter to updateLastNotification, which parses it as a
                // long.
                updateLastNotification(database, uri.getQueryParameter("int1"));
                break;
            }
            default: {
                String target = uriRoute.target;
                // Generic path: updates the target with the caller's selection and falls back to
                // inserting the same values when upsert is true and nothing matched.
                return upsertRows(database, target, values, selection, selectionArgs, upsert);
            }
        }
        // Reached only by the two routes handled in place above, which report -1 instead of a
        // count.
        return -1;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is declared for any route.
        return null;
    }
}
