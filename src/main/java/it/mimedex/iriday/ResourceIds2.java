package it.mimedex.iriday;

/**
 * These fields are static but not final, so they are not compile-time constants. They cannot serve
 * as switch case labels, and every use reads the current value. The letter order does not follow
 * numeric order.
 */
public abstract class ResourceIds2 {
	/*
	 * Identificatori di risorse.
	 */
	public static int resA = 2131165401;
	public static int resB = 2131165402;
	public static int resC = 2131165403;
	public static int resD = 2131165404;
	public static int resE = 2131165406;
	public static int resF = 2131165408;
	public static int resG = 2131165414;
	public static int resH = 2131165419;
	public static int resI = 2131165422;
	public static int resJ = 2131165430;
	public static int resK = 2131165431;
	public static int resL = 2131165433;
	public static int resM = 2131165434;
	public static int resN = 2131165436;
	public static int resO = 2131165437;
	public static int resP = 2131165438;
	public static int resQ = 2131165439;
	public static int resR = 2131165441;
	public static int resS = 2131165449;
	public static int resT = 2131165450;
	public static int resU = 2131165452;
	public static int resV = 2131165455;
	public static int resW = 2131165458;
	public static int resX = 2131165459;
	public static int resY = 2131165460;
	public static int resZ = 2131165461;
	public static int resLowerA = 2131165354;
	public static int resLowerB = 2131165355;
	public static int resLowerC = 2131165356;
	public static int resLowerD = 2131165357;
	public static int resLowerE = 2131165358;
	public static int resLowerF = 2131165359;
	public static int resLowerG = 2131165360;
	public static int resLowerH = 2131165361;
	public static int resLowerI = 2131165363;
	public static int resLowerJ = 2131165365;
	public static int resLowerK = 2131165366;
	public static int resLowerL = 2131165368;
	public static int resLowerM = 2131165369;
	public static int resLowerN = 2131165370;
	public static int resLowerO = 2131165371;
	public static int resLowerP = 2131165372;
	public static int resLowerQ = 2131165380;
	public static int resLowerR = 2131165381;
	public static int resLowerS = 2131165382;
	public static int resLowerT = 2131165383;
	public static int resLowerU = 2131165385;
	public static int resLowerV = 2131165389;
	public static int resLowerW = 2131165390;
	public static int resLowerX = 2131165393;
	public static int resLowerY = 2131165396;
	public static int resLowerZ = 2131165399;
	public static int resLowerA0 = 2131165545;
	public static int resLowerB0 = 2131165547;
	public static int resLowerC0 = 2131165548;
}
