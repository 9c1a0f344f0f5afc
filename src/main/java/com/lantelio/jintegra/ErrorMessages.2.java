package com.lantelio.jintegra;

class ErrorMessages {
    
  static Class  ownerClass; 

  public static String message1334 = decode( "");
  public static String message1335 = decode( "");
  public static String message1336 = decode( "");
  public static String message1337 = decode( "");
  public static String message1338 = decode( "");
  public static String message1340 = decode( "");

  public static String message1341 = decode( "");
  public static String message1342 = decode( "");
  public static String message1343 = decode( "");
  public static String message1344 = decode( "");
  public static String message1345 = decode( "");
  public static String message1346 = decode( "");
  public static String message1347 = decode( "");
  public static String message1348 = decode( "");
  public static String message1349 = decode( "");
  public static String message1350 = decode( "");
  public static String message1351 = decode( "");
  public static String message1352 = decode( "");
  public static String message1353 = decode( "");
  public static String message1354 = decode( "");
  public static String message1355 = decode( "");
  public static String message1356 = decode( "");
  public static String message1357 = decode( "");
  public static String message1358 = decode( "");

  public static String message1359 = decode( "");
  public static String message1360 = decode( "");
  public static String message1361 = decode( "");
  public static String message1362 = decode( "");
  public static String message1363 = decode( "");
  public static String message1364 = decode( "");
  public static String message1365 = decode( "");
  public static String message1366 = decode( "");
  public static String message1367= decode( "");
  public static String message1368 = decode( "");
  public static String message1369 = decode( "");

  public static String message1370 = decode( "");
  public static String message1371 = decode( "");
  public static String message1372 = decode( "");
  public static String message1373 = decode( "");
  public static String message1374 = decode( "");
  public static String message1375 = decode( "");
  public static String message1376 = decode( "");
  public static String message1377 = decode( "");
  public static String message1378 = decode( "");
  public static String message1379 = decode( "");
  public static String message1380 = decode( "");
  public static String message1381 = decode( "");
  public static String message1382 = decode( "");
  public static String message1383 = decode( "");
  public static String message1384 = decode( "");
  public static String message1385 = decode( "");
  public static String message1386 = decode( "");
  public static String message1387 = decode( "");
  public static String message1388 = decode( "");
  public static String message1389 = decode( "");

  public static String message1390 = decode( "");
  public static String message1391 = decode( "");
  public static String message1392 = decode( "");
  public static String message1393 = decode( "");
  public static String message1394 = decode( "");
  public static String message1395 = decode( "");
  public static String message1459 = decode( "");

}
