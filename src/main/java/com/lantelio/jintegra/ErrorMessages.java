package com.lantelio.jintegra;

class ErrorMessages {

    static Class ownerClass;

    // Message texts, decoded when the class is loaded.
    public static String message1205 = decode("");
    public static String message1206 = decode("");


    public static String message1209 = decode("");
    public static String message1210 = decode("");
    public static String message1211 = decode("");
    public static String message1212 = decode("");
    public static String message1213 = decode("");
    public static String message1214 = decode("");

    public static String message1216 = decode("");
    public static String message1217 = decode("");
    public static String message1218 = decode("");
    public static String message1219 = decode("");
    public static String message1220 = decode("");
    public static String message1221 = decode("");
    public static String message1222 = decode("");
    public static String message1223 = decode("");

    public static String message1225 = decode("");
    public static String message1226 = decode("");

    public static String message1228 = decode("");
    public static String message1229 = decode("");
    public static String message1230 = decode("");
    public static String message1231 = decode("");
    public static String message1232 = decode("");
    public static String message1233 = decode("");
    public static String message1234 = decode("");
    public static String message1235 = decode("");
    public static String message1236 = decode("");
    public static String message1237 = decode("");
    public static String message1238 = decode("");
    public static String message1239 = decode("");
    public static String message1240 = decode("");
    public static String message1241 = decode("");
    public static String message1242 = decode("");
    public static String message1243 = decode("");
    public static String message1244 = decode("");
    public static String message1245 = decode("");

    public static String message1300 = decode("");
    public static String message1301 = decode("");
    public static String message1302 = decode("");
    public static String message1303 = decode("");
    public static String message1304 = decode("");
    public static String message1305 = decode("");
    public static String message1306 = decode("");
    public static String message1307 = decode("");
    public static String message1308 = decode("");
    public static String message1309 = decode("");
    public static String message1310 = decode("");
    public static String message1311 = decode("");
    public static String message1312 = decode("");
    public static String message1313 = decode("");
    public static String message1314 = decode("");
    public static String message1315 = decode("");
    public static String message1316 = decode("");
    public static String message1317 = decode("");
    public static String message1318 = decode("");
    public static String message1319 = decode("");

    public static String message1320 = decode("");
    public static String message1321 = decode("");
    public static String message1322 = decode("");
    public static String message1323 = decode("");
    public static String message1324 = decode("");
    public static String message1325 = decode("");
    public static String message1326 = decode("");
    public static String message1327 = decode("");

    public static String message1328 = decode("");
    public static String message1329 = decode("");
    public static String message1330 = decode("");


    public static String message1331 = decode("");
    public static String message1332 = decode("");
    public static String message1333 = decode("");
}
