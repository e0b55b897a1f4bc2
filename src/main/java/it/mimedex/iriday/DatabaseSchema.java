/*
 * Gathers database definitions shared as static members: distinct lock objects, the stored quiz
 * evaluation codes, and SQL that creates the articles and notifications tables and two views.
 * Several SQL strings take enum ids when the class initializes, so stored codes and enums must
 * stay in step. The quiz view relies on the numeric order of the QuizEvaluation ids.
 */
package it.mimedex.iriday;

import android.database.sqlite.SQLiteDatabase;

public abstract class DatabaseSchema {

    public static void createTables(SQLiteDatabase database){

    }

	/**
	 * Log tag whose debug setting decides whether QuizEvaluation.get throws on an unknown id.
	 */
	private final static String logTag = DebugUtils.makeLogTag("Db");

	/**
	 * Its private constructor is reachable only inside DatabaseSchema, so Markers are created here
	 * alone. Each constant below is a separate object, so synchronizing on one does not block code
	 * holding another.
	 */
	static class Marker {
		private Marker() {
		}
	}

	public final static Marker writeLock = new Marker();
	public final static Marker readLock = new Marker();
	public static final Marker cacheLock = new Marker();
	public static final Marker syncLock = new Marker();
	public static final Marker queueLock = new Marker();
	public static final Marker inConArticleTaskLock = new Marker();

	public static final Object stateLock = new Object();
	public static final Object viewLock = new Object();

	public enum QuizEvaluation {
		/**
		 * Ids are the stored codes. The view below takes MIN over them, so their order ranks
		 * outcomes from worst to best answered: ERROR 1, then OPEN_ANSWER 2, then CORRECT 3.
		 */
		NO_ANSWER(0), ERROR(1), OPEN_ANSWER(2), CORRECT(3);

		int id;

		QuizEvaluation(int id) {
			this.id = id;
		}

		public static QuizEvaluation get(int id) {
			switch (id) {
				case 0:
					return NO_ANSWER;
				case 1:
					return ERROR;
				case 2:
					return OPEN_ANSWER;
				case 3:
					return CORRECT;
				default:
					// An unknown id throws only when debugging is enabled for this tag; otherwise
					// it falls back to OPEN_ANSWER, so get(7) returns OPEN_ANSWER.
					if (DebugUtils.isDebugEnabled(logTag))
						throw new RuntimeException("UserQuizEvaluation " + id + " non supportato");
					else
						return OPEN_ANSWER;
			}
		}

		/**
		 * Tri-state result: NO_ANSWER and OPEN_ANSWER both give null.
		 */
		public Boolean isCorrect() {
			switch (this) {
				case ERROR:
					return Boolean.FALSE;
				case CORRECT:
					return Boolean.TRUE;
				default:
					return null;
			}
		}
	}

	/**
	 * Column defaults take enum ids at class load. The two self-references behave differently:
	 * deleting a model article only clears ModelArticleId on the articles that use it, while
	 * deleting a root article deletes every article whose RootArticleId points to it.
	 */
	public static final String CREATE_ARTICLES_TABLE =
			"CREATE TABLE IF NOT EXISTS tArticles(" +
					"_id integer primary key," +
					"ArticleTypeId integer," +
					"ArticleCode text NOT NULL," +
					"IsProduction integer NOT NULL," +
					"ModelArticleId integer," +
					"Quantity integer," +
					"UnitId integer NOT NULL," +
					"RootArticleId integer," +
					"ImageId integer," +
					"Notes text," +
					"PlannedStartTimestamp integer," +
					"IsStockable integer," +
					"DefaultStoreId integer," +
					"Traceability integer NOT NULL DEFAULT 0," +
					"ProductionLotId integer," +
					"Guidelines text," +
					"IsDisabled integer NOT NULL DEFAULT 0," +
					"BomType integer NOT NULL DEFAULT " + ArticleBomType.RAW_MATERIAL.id + "," +
					"IsEquipment integer NOT NULL DEFAULT 0," +
					"IsPpe integer NOT NULL DEFAULT 0," +
					"TrackUse integer NOT NULL DEFAULT 0," +
					"IsRework integer NOT NULL DEFAULT 0," +
					"Height integer," +
					"Lenght integer," +
					"Width integer," +
					"DimUnitId integer," +
					"Weight integer," +
					"WeightUnitId integer," +
					"ExpertiseAreaId integer," +
					"IsLotMovementAutomatic integer NOT NULL DEFAULT 0," +
					"ProductionOrderPriority real," +
					"FOREIGN KEY(ModelArticleId) REFERENCES tArticles(_id) ON DELETE SET " +
					"NULL," +
					"FOREIGN KEY(UnitId) REFERENCES tUnits(_id)," +
					"FOREIGN KEY(ImageId) REFERENCES tImages(_id) ON DELETE SET NULL," +
					"FOREIGN KEY(DefaultStoreId) REFERENCES tStores(_id) ON DELETE SET NULL," +
					"FOREIGN KEY (ProductionLotId) REFERENCES tLots(_id) ON DELETE SET NULL," +
					"FOREIGN KEY (ExpertiseAreaId) REFERENCES tExpertiseAreas(_id) ON DELETE SET NULL," +
					"FOREIGN KEY(RootArticleId) REFERENCES tArticles(_id) ON DELETE CASCADE" +
					")";

	/**
	 * TypeId and AlertTypeId default to the UNKNOWN notification type and INFO severity;
	 * ShowingTimestamp has no default and must be supplied.
	 */
	public static final String CREATE_NOTIFICATIONS_TABLE = "CREATE TABLE IF NOT EXISTS tNotifications(" +
			"_id integer primary key," +
			"TypeId integer NOT NULL DEFAULT " + NotificationType.UNKNOWN.id + "," +
			"AlertTypeId integer NOT NULL DEFAULT " + Severity.INFO.id + "," +
			"Title text," +
			"Message text," +
			"ShowingTimestamp integer NOT NULL" + //timestamp
			")";

	/**
	 * Yields one row per user quiz question. Every answer option of the question is joined, plus
	 * the user's pick of it if there is one; an option counts as ERROR when it is correct but not
	 * picked, or picked but wrong. MIN keeps the worst: with option A correct and B wrong, picking
	 * only A gives 3 and 3, so CORRECT; picking only B gives 1 for A, so ERROR.
	 */
	public static final String CREATE_USER_QUIZ_EVALUATION_VIEW = "CREATE VIEW IF NOT EXISTS vUserQuizQuestionEvaluation AS " +
			" SELECT _uqq.SyncKey AS UserQuizQuestionsSyncKey" +
			", IFNULL(" +
			"MIN(" +
			"CASE WHEN (_qqa.IsCorrect = 1 AND _uqa.SyncKey IS NULL)" +
			" OR (_qqa.IsCorrect = 0 AND _uqa.SyncKey IS NOT NULL)" +
			" THEN " + QuizEvaluation.ERROR.id +
			" WHEN _qqa.IsOpenAnswer = 1 THEN " + QuizEvaluation.OPEN_ANSWER.id +
			" ELSE " + QuizEvaluation.CORRECT.id +
			" END), " + QuizEvaluation.NO_ANSWER.id +
			") AS EvaluationId" +
			" FROM tUserQuizQuestions _uqq" +
			" JOIN tQuizQuestionAnswers _qqa ON _uqq.QuizQuestionId = _qqa.QuizQuestionId" +
			" LEFT JOIN tUserQuizAnswers _uqa ON _uqq.SyncKey = _uqa.UserQuizQuestionSyncKey" +
			" AND _qqa._id = _uqa.QuizQuestionAnswerId" +
			" GROUP BY _uqq.SyncKey";

	/**
	 * The first branch lists an article's ordinary stages. The second lists, for each ordinary
	 * stage linked to a valid group, the group's own tArticleStages row under the linked stage's
	 * ArticleId. UNION ALL keeps repeats, so a group linked to two stages of one article appears
	 * twice for it.
	 */
	public static final String CREATE_ARTICLE_STAGES_VIEW =
			"CREATE VIEW IF NOT EXISTS vArticleStagesPlusGroups AS" +
					" SELECT _id" +
					", StageCode" +
					", StageId" +
					", ArticleId" +
					", IsDone" +
					", RoleId" +
					", MachineScopeId" +
					", MultiplyPerQuantity" +
					", UsersNr" +
					", MachinesNr" +
					", Color" +
					", Guidelines" +
					", Notes" +
					", IsExternal" +
					", VisualOrder" +
					", IsForClosing" +
					", ArticleStageTypologyId" +
					", IsIndirect" +
					", Duration" +
					", LimitQuantity" +
					", ExpectedOutsideDays" +
					", IsWithDeferredQuantity" +
					", IsRework" +
					", ExpertiseAreaId" +
					", DisableActualActivityCustomId" +
					", IsSignatureForStartRequired" +
					", IsSignatureForCompletionRequired" +
					" FROM tArticleStages" +
					" WHERE ArticleStageTypologyId = " + ArticleStageType.ARTICLE_STAGE.id +
					" UNION ALL " +
					" SELECT " +
					" _asgr._id" +
					", _asgr.StageCode" +
					", _asgr.StageId" +
					", _as.ArticleId" +
					", _asgr.IsDone" +
					", _asgr.RoleId" +
					", _asgr.MachineScopeId" +
					", _asgr.MultiplyPerQuantity" +
					", _asgr.UsersNr" +
					", _asgr.MachinesNr" +
					", _asgr.Color" +
					", _asgr.Guidelines" +
					", _asgr.Notes" +
					", _asgr.IsExternal" +
					", _asgr.VisualOrder" +
					", _asgr.IsForClosing" +
					", _asgr.ArticleStageTypologyId" +
					", _asgr.IsIndirect" +
					", _asgr.Duration" +
					", _asgr.LimitQuantity" +
					", _asgr.ExpectedOutsideDays" +
					", _asgr.IsWithDeferredQuantity" +
					", _asgr.IsRework" +
					", _asgr.ExpertiseAreaId" +
					", _asgr.DisableActualActivityCustomId" +
					", _asgr.IsSignatureForStartRequired" +
					", _asgr.IsSignatureForCompletionRequired" +
					" FROM tArticleStages _as" +
					" JOIN tArticleStageGroupsForArticleStages _gras ON _as._id = _gras.ArticleStageId" +
					" JOIN tArticleStages _asgr ON _gras.ArticleStageGroupId = _asgr._id" +
					" JOIN tArticleStageGroups _gr ON _asgr._id = _gr._id" +
					" WHERE _as.ArticleStageTypologyId = " + ArticleStageType.ARTICLE_STAGE.id +
					" AND _gr.IsValid = 1";
}
