package com.dorrotor.license;

import java.util.Enumeration;
import java.util.StringTokenizer;

import net.n3.nanoxml.m;
import net.n3.nanoxml.q;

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

            net.n3.nanoxml.g parser = q.a();
            parser.a(m.a(productName,in));
            net.n3.nanoxml.e xml = (net.n3.nanoxml.e)parser.e();
            e = xml.e();
            while(true)
            {
                if(!e.hasMoreElements())break;

                net.n3.nanoxml.e elm = (net.n3.nanoxml.e)e.nextElement();

                if(elm.c().equals(xorDecode("")))
                {
                    seed = elm.o();
                    initCrypto(seed);

                }
                if(elm.c().equals(xorDecode("")))
                {
                    passphrase = elm.o();
                    JintegraHelpers.register(passphrase);
                }
                if(elm.c().equals(xorDecode("")))
                {
                    Enumeration enum2 = elm.e();
                    while(true)
                    {
                        if(!enum2.hasMoreElements())break;
                        net.n3.nanoxml.e elm2 = (net.n3.nanoxml.e)enum2.nextElement();

                        if(elm2.c().equals(xorDecode("")))
                        {

                            addEntry(elm2.o(),elm2.e(xorDecode(""),""));

                        }
                        if(elm2.c().equals(xorDecode("")))
                        {
                            String data = elm2.o();
                            JintegraHelpers.serializedData=com.dorrotor.license.Acme.Crypto.a.a(com.dorrotor.license.Acme.Crypto.a.b(crypto.decrypt(data)));

                        }
                        if(elm2.c().equals(xorDecode("")))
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
    private void parseProducts(net.n3.nanoxml.e xml)
    {
        try
        {
            SecureVector products = new SecureVector();
            Enumeration enum2 = xml.e();
            while(true)
            {
                if(!enum2.hasMoreElements())break;
                xml = (net.n3.nanoxml.e)enum2.nextElement();
                if (xml.c().equals(xorDecode("")))
                {
                    JintegraProductSpecificLicenseImpl impl = new JintegraProductSpecificLicenseImpl();
                    impl.seed = this.seed;
                    impl.passphrase = this.passphrase;
                    readNames(xml,impl);
                    readFeatures(xml,impl);
                    readValues(xml,impl);
                    products.addElement(this,impl);

                }

            }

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
    private void readNames(net.n3.nanoxml.e xml,JintegraProductSpecificLicenseImpl impl)
    {

        String shortName = xml.e(xorDecode(""),"");
        String longName = xml.e(xorDecode(""),"");
        impl.shortName=shortName;
        impl.longName=longName;
    }
    private void readFeatures(net.n3.nanoxml.e xml,JintegraProductSpecificLicenseImpl impl)
    {
        Enumeration e = xml.e();
        while(true)
        {

            if(!e.hasMoreElements())break;
            net.n3.nanoxml.e feature = (net.n3.nanoxml.e)e.nextElement();
            if(feature.c().equals(xorDecode("")))
            {
                String data = feature.o();
                impl.parseLicenseLine(crypto.decrypt(data));
            }
        }

    }
    private void readValues(net.n3.nanoxml.e xml,JintegraProductSpecificLicenseImpl impl)
    {
        Enumeration e = xml.e();
        while(true)
        {

            if(!e.hasMoreElements())break;
            net.n3.nanoxml.e value = (net.n3.nanoxml.e)e.nextElement();
            if(value.c().equals(xorDecode("")))
            {
                String data = value.o();
                impl.primaryValue=crypto.decrypt(data);
            }
            if(value.c().equals(xorDecode("")))
            {
                String data = value.o();
                impl.secondaryValue=crypto.decrypt(data);
            }



        }

    }

    private JintegraCrypto crypto;
    private String seed;
    private String passphrase;
    private static boolean parsed = true;
    private static String xorDecode(String str)
    {
        char [] b = str.toCharArray();
        for(int i = 0,j = b.length ; i < j ; i++)
        {
            int k=0;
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
            b[i]^=k;
        }
        return  new String(b);
    }
    static final int KEY_LENGTH = 5;
}
