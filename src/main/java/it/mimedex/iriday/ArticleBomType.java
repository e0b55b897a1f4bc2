/*
 * Pairs each bill-of-materials type with an int id; RAW_MATERIAL is the only type.
 */
package it.mimedex.iriday;

/**
 * Bill-of-materials type of an article; its id is the tArticles.BomType default.
 */
public enum ArticleBomType {
	RAW_MATERIAL(0);
	int id;

	ArticleBomType(int id) {
		this.id = id;
	}
}
