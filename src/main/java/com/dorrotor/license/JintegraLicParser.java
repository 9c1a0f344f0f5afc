/*
 * Reads a licence in XML from a stream through NanoXML and stores its decrypted parts in
 * JintegraHelpers and Container. load runs parseLicense only while a static flag allows it.
 * parseLicense walks the top-level children: one element builds the crypto object through
 * initCrypto, one registers a passphrase, and one holds entries, serialized data and a product
 * list. Everything decrypted goes through that crypto object, so the element that sets it must
 * come first in the document. Element and attribute names are matched against xorDecode results,
 * and failures are logged and rethrown as LicenseException.
 */
package com.dorrotor.license;

import java.util.Enumeration;
import java.util.StringTokenizer;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLParserFactory;

/**
 * The main parser of the licence language. The parser uses the NanoXML library for all
 * the low-level XML tokenizing.
 */

class JintegraLicParser implements LicenseLoader
{

    /**
     * Constructor for the parser
     *
     */
    protected  JintegraLicParser()
    {
        seed="";
        passphrase="";
        crypto=null;
    }
    /**
     * Main parse routine
     * reads in the license
     * @param productName  handed to the XML reader together with the stream
     * @param in  the stream the license is read from
     */
    private void parseLicense(String productName,
                              java.io.InputStream in)
    {
        try
        {
            java.util.Enumeration e;

            // Each call makes a fresh parser and reader, and only the children of the root element
            // are examined.
            IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
            StdXMLReader reader = new StdXMLReader(in);
            reader.setSystemID(productName);
            parser.setReader(reader);
            IXMLElement xml = (IXMLElement)parser.parse();
            e = xml.enumerateChildren();
            while(true)
            {
                if(!e.hasMoreElements())break;

                IXMLElement elm = (IXMLElement)e.nextElement();

                if(elm.getName().equals(xorDecode("")))
                {
                    seed = elm.getContent();
                    // Any element that is decrypted before this line is reached uses a null
                    // crypto, and the NullPointerException ends up as the LicenseException below.
                    initCrypto(seed);

                }
                if(elm.getName().equals(xorDecode("")))
                {
                    passphrase = elm.getContent();
                    JintegraHelpers.register(passphrase);
                }
                if(elm.getName().equals(xorDecode("")))
                {
                    Enumeration enum2 = elm.enumerateChildren();
                    while(true)
                    {
                        if(!enum2.hasMoreElements())break;
                        IXMLElement elm2 = (IXMLElement)enum2.nextElement();

                        if(elm2.getName().equals(xorDecode("")))
                        {

                            addEntry(elm2.getContent(),elm2.getAttribute(xorDecode(""),""));

                        }
                        if(elm2.getName().equals(xorDecode("")))
                        {
                            String data = elm2.getContent();
                            // The decrypted text goes through two helpers in Acme.Crypto, and
                            // their result replaces any earlier value of
                            // JintegraHelpers.serializedData.
                            JintegraHelpers.serializedData=com.dorrotor.license.Acme.Crypto.a.a(com.dorrotor.license.Acme.Crypto.a.b(crypto.decrypt(data)));

                        }
                        if(elm2.getName().equals(xorDecode("")))
                        {
                            parseProducts(elm2);

                        }


                    }

                }

            }

        }
        catch(Exception ex)
        {
            JintegraHelpers.logError(ex);
            // LicenseException is thrown here without a throws clause, so it is unchecked, and the
            // catch in load logs it a second time and wraps it again.
            throw new LicenseException(xorDecode(""));
        }
    }

    protected void load(String productID,
                        java.io.InputStream in)
    {
        try
        {
            // the license is only parsed once
            if(parsed == true)
            {
                parseLicense(productID,in);
                parsed=false;
            }

        }
        catch(Exception ex)
        {
            JintegraHelpers.logError(ex);
            throw new LicenseException(xorDecode(""));
        }



    }
    private void parseProducts(IXMLElement xml)
    {
        try
        {
            SecureVector products = new SecureVector();
            Enumeration enum2 = xml.enumerateChildren();
            while(true)
            {
                if(!enum2.hasMoreElements())break;
                // The parameter xml is reused as the loop variable. The enumeration was taken
                // before the loop, so the walk still covers the original children.
                xml = (IXMLElement)enum2.nextElement();
                if (xml.getName().equals(xorDecode("")))
                {
                    JintegraProductSpecificLicenseImpl impl = new JintegraProductSpecificLicenseImpl();
                    // The seed and passphrase are copied when each product is read, so products
                    // that come before those elements get the blank values set in the constructor.
                    impl.seed = this.seed;
                    impl.passphrase = this.passphrase;
                    readNames(xml,impl);
                    readFeatures(xml,impl);
                    readValues(xml,impl);
                    products.addElement(this,impl);

                }

            }

            // The whole product list is stored under one key, even when no product element
            // matched.
            Container.put(xorDecode(""),products);
        }
        catch(Exception ex)
        {
            JintegraHelpers.logError(ex);
            throw new LicenseException(xorDecode(""));
        }

    }
    private void addEntry(String x, String y)
    {
        // x is always decrypted. y is decrypted only when the attribute was present and not blank,
        // and otherwise it is stored blank.
        x = crypto.decrypt(x);
        if(!y.equals(""))
        {
            y=crypto.decrypt(y);
        }

        LicenseEntry entry = new LicenseEntry();
        StringTokenizer t = new StringTokenizer(x,"");
        int c=0;
        while(true)
        {
            if(!t.hasMoreTokens())break;
            String token = t.nextToken();

            // The first token becomes provider and the second becomes name, and any later tokens
            // are ignored. With a single token, name stays at its default.
            c++;
            if (c == 1)
            {
                entry.provider=token;

            }
            if (c ==2)
            {
                entry.name=token;

            }


        }
        entry.attributeValue = y;
        Container.put(xorDecode(""),entry);
    }
    private void initCrypto(String serial)
    {
        JintegraConstants c = new JintegraConstants();

        // The key is made of seven lookups from JintegraConstants, then a decoded constant, then
        // the seed text, so different seeds give different crypto objects.
        String i = c.lookup(xorDecode(""),this)+
                   c.lookup(xorDecode(""),this)+
                   c.lookup(xorDecode(""),this)+
                   c.lookup(xorDecode(""),this)+
                   c.lookup(xorDecode(""),this)+
                   c.lookup(xorDecode(""),this)+
                   c.lookup(xorDecode(""),this)+
                   xorDecode("")+
                   serial;

        crypto = new JintegraCrypto(i);
    }
    private void readNames(IXMLElement xml,JintegraProductSpecificLicenseImpl impl)
    {

        String shortName = xml.getAttribute(xorDecode(""),"");
        String longName = xml.getAttribute(xorDecode(""),"");
        impl.shortName=shortName;
        impl.longName=longName;
    }
    private void readFeatures(IXMLElement xml,JintegraProductSpecificLicenseImpl impl)
    {
        Enumeration e = xml.enumerateChildren();
        while(true)
        {

            if(!e.hasMoreElements())break;
            IXMLElement feature = (IXMLElement)e.nextElement();
            if(feature.getName().equals(xorDecode("")))
            {
                String data = feature.getContent();
                // Each matching child is decrypted and passed to parseLicenseLine in document
                // order, so several feature lines can be added to one product.
                impl.parseLicenseLine(crypto.decrypt(data));
            }
        }

    }
    private void readValues(IXMLElement xml,JintegraProductSpecificLicenseImpl impl)
    {
        Enumeration e = xml.enumerateChildren();
        while(true)
        {

            if(!e.hasMoreElements())break;
            IXMLElement value = (IXMLElement)e.nextElement();
            if(value.getName().equals(xorDecode("")))
            {
                String data = value.getContent();
                // If several children match, the last one decrypted is kept, and the same holds
                // for secondaryValue.
                impl.primaryValue=crypto.decrypt(data);
            }
            if(value.getName().equals(xorDecode("")))
            {
                String data = value.getContent();
                impl.secondaryValue=crypto.decrypt(data);
            }



        }

    }

    private JintegraCrypto crypto;
    private String seed;
    private String passphrase;
    /**
     * This flag is shared by every instance and is never set back to true.
     */
    private static boolean parsed = true;
    private static String xorDecode(String str)
    {
        char [] b = str.toCharArray();
        for(int i = 0,j = b.length ; i < j ; i++)
        {
            int k=0;
            // The key depends on the position modulo KEY_LENGTH. For example, index 7 gives 7 % 5
            // = 2, so the key is 118, and index 4 uses the default key 114.
            switch(i%KEY_LENGTH)
            {

                case 0:
                    k=61;
                    break;
                case 1:
                    k=48;
                    break;
                case 2:
                    k=118;
                    break;
                case 3:
                    k=71;
                    break;
                default:
                    k=114;
                    break;


            }
            // XOR with the same key undoes itself, so running a string through this method twice
            // gives back the original characters.
            b[i]^=k;
        }
        return  new String(b);
    }
    /**
     * This must match the switch above, which has cases 0 to 3 plus a default for 4.
     */
    static final int KEY_LENGTH = 5;
}
