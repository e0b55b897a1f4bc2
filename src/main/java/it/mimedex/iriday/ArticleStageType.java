/*
 * Maps stored integer codes to stage kinds; get turns 1 and 2 into GROUP and
 * INDIRECT_ARTICLE_STAGE and any other value, including 0, into ARTICLE_STAGE.
 */
package it.mimedex.iriday;

public enum ArticleStageType {
	ARTICLE_STAGE(0),
	GROUP(1),
	INDIRECT_ARTICLE_STAGE(2);
	int id;

	ArticleStageType(int id) {
		this.id = id;
	}

	public static ArticleStageType get(int value) {
		switch (value) {
			case 1:
				return GROUP;
			case 2:
				return INDIRECT_ARTICLE_STAGE;
			default:
				return ARTICLE_STAGE;
		}
	}
}
