package com.lantelio.jintegra;

class ErrorMessages {

    static Class ownerClass;

    public static String _1795L = decode("");

    public static String _1796L = decode("");

    public static String _1797L = decode("");

    public static String _1798L = decode("");

    public static String _1799L = decode("");

    public static String _1800L = decode("");

    public static String _1801L = decode("");

    public static String _1802L = decode("");

    public static String _1803L = decode("");

    public static String _1804L = decode("");

    public static String _1805L = decode("");

    public static String _1806L = decode("");

    public static String _1807L = decode("");

    public static String _1808L = decode("");

    public static String _1809L = decode("");

    public static String _1810L = decode("");

    public static String _1811L = decode("");

    public static String _1812L = decode("");

    public static String _1813L = decode("");

    public static String _1814L = decode("");

    public static String _1815L = decode("");

    public static String _1816L = decode("");

    public static String _1817L = decode("");

    public static String _1818L = decode("");

    public static String _1819L = decode("");

    public static String _1820L = decode("");

    public static String _1821L = decode("");

    public static String _1822L = decode("");

    public static String _1823L = decode("");

    public static String _1824L = decode("");

    public static String _1825L = decode("");

    public static String _1826L = decode("");

    public static String _1827L = decode("");

    public static String _1828L = decode("");

    public static String _1829L = decode("");

    public static String _1830L = decode("");

    public static String _1831L = decode("");

    public static String _1832L = decode("");

    public static String _1898L = decode("");

    public static String _1899L = decode("");

    public static String _1900L = decode("");

    public static String _1901L = decode("");

    public static String _1902L = decode("");

    public static String _1903L = decode("");

    public static String _1904L = decode("");

    public static String _1905L = decode("");

    public static String _1906L = decode("");

    public static String _1907L = decode("");

    public static String _1908L = decode("");

    public static String _1909L = decode("");

    public static String _1910L = decode("");

    public static String _1911L = decode("");

    public static String _1912L = decode("");

    public static String _1913L = decode("");

    public static String _6118L = decode("");

    public static String _0X8000FFFFL = decode("");

    public static String _0X80004001L = decode("");

    public static String _0X8007000EL = decode("");

    public static String _0X80070057L = decode("");

    public static String _0X80004002L = decode("");

    public static String _0X80004003L = decode("");

    public static String _0X80070006L = decode("");

    public static String _0X80004004L = decode("");

    public static String _0X80004005L = decode("");

    public static String _0X80070005L = decode("");

    public static String _0X80000001L = decode("");

    public static String _0X80000002L = decode("");

    public static String _0X80000003L = decode("");

    public static String _0X80000004L = decode("");

    public static String _0X80000005L = decode("");

    public static String _0X80000006L = decode("");

    public static String _0X80000007L = decode("");

    public static String _0X80000008L = decode("");

    public static String _0X80000009L = decode("");

    public static String _0X8000000AL = decode("");

    public static String _0X80004006L = decode("");

    public static String _0X80004007L = decode("");

    public static String _0X80004008L = decode("");

    public static String _0X80004009L = decode("");

    public static String _0X8000400AL = decode("");

    public static String _0X8000400BL = decode("");

    public static String _0X8000400CL = decode("");

    public static String _0X8000400DL = decode("");

    public static String _0X8000400EL = decode("");

    public static String _0X8000400FL = decode("");

    public static String _0X80004010L = decode("");

    public static String _0X80004011L = decode("");

    public static String _0X80004012L = decode("");

    public static String _0X80004013L = decode("");

    public static String _0X80004014L = decode("");

    public static String _0X80004015L = decode("");

    public static String _0X80004016L = decode("");

}
