package com.lantelio.jintegra;

class ErrorMessages {
    static Class ownerClass;

    public static String stringConst1460 = decode("");

    public static String stringConst1700 = decode("");
    public static String stringConst1701 = decode("");
    public static String stringConst1702 = decode("");
    public static String stringConst1703 = decode("");
    public static String stringConst1704 = decode("");
    public static String stringConst1705 = decode("");
    public static String stringConst1706 = decode("");
    public static String stringConst1707 = decode("");
    public static String stringConst1708 = decode("");
    public static String stringConst1709 = decode("");

    public static String stringConst1710 = decode("");
    public static String stringConst1711 = decode("");
    public static String stringConst1712 = decode("");
    public static String stringConst1713 = decode("");
    public static String stringConst1714 = decode("");
    public static String stringConst1715 = decode("");
    public static String stringConst1716 = decode("");
    public static String stringConst1717 = decode("");
    public static String stringConst1718 = decode("");
    public static String stringConst1719 = decode("");

    public static String stringConst1720 = decode("");
    public static String stringConst1721 = decode("");
    public static String stringConst1722 = decode("");
    public static String stringConst1723 = decode("");
    public static String stringConst1724 = decode("");
    public static String stringConst1725 = decode("");
    public static String stringConst1726 = decode("");
    public static String stringConst1727 = decode("");
    public static String stringConst1728 = decode("");
    public static String stringConst1730 = decode("");
    public static String stringConst1732 = decode("");
    public static String stringConst1733 = decode("");
    public static String stringConst1734 = decode("");

    public static String stringConst1735 = decode("");
    public static String stringConst1736 = decode("");
    public static String stringConst1737 = decode("");
    public static String stringConst1739 = decode("");

    public static String stringConst1740 = decode("");
    public static String stringConst1741 = decode("");
    public static String stringConst1742 = decode("");
    public static String stringConst1743 = decode("");
    public static String stringConst1744 = decode("");
    public static String stringConst1745 = decode("");
    public static String stringConst1746 = decode("");
    public static String stringConst1747 = decode("");
    public static String stringConst1748 = decode("");
    public static String stringConst1749 = decode("");
    public static String stringConst1750 = decode("");

    public static String stringConst1751 = decode("");
    public static String stringConst1752 = decode("");
    public static String stringConst1753 = decode("");
    public static String stringConst1754 = decode("");
    public static String stringConst1755 = decode("");
    public static String stringConst1756 = decode("");
    public static String stringConst1757 = decode("");
    public static String stringConst1758 = decode("");
    public static String stringConst1759 = decode("");

    public static String stringConst1760 = decode("");
    public static String stringConst1761 = decode("");
    public static String stringConst1762 = decode("");
    public static String stringConst1763 = decode("");
    public static String stringConst1764 = decode("");
    public static String stringConst1765 = decode("");
    public static String stringConst1766 = decode("");
    public static String stringConst1767 = decode("");
    public static String stringConst1768 = decode("");
    public static String stringConst1769 = decode("");
    public static String stringConst1770 = decode("");
    public static String stringConst1771 = decode("");

    public static String stringConst1772 = decode("");
    public static String stringConst1773 = decode("");
    public static String stringConst1774 = decode("");
    public static String stringConst1775 = decode("");
    public static String stringConst1777 = decode("");
    public static String stringConst1778 = decode("");
    public static String stringConst1779 = decode("");
    public static String stringConst1780 = decode("");
    public static String stringConst1781 = decode("");
    public static String stringConst1782 = decode("");
    public static String stringConst1783 = decode("");
    public static String stringConst1784 = decode("");
    public static String stringConst1785 = decode("");
    public static String stringConst1786 = decode("");
    public static String stringConst1787 = decode("");
    public static String stringConst1788 = decode("");
    public static String stringConst1789 = decode("");
    public static String stringConst1790 = decode("");

    public static String stringConst1791 = decode("");
    public static String stringConst1792 = decode("");
    public static String stringConst1793 = decode("");
    public static String stringConst1794 = decode("");

}
