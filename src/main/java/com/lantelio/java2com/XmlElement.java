/*
 * Reads one XML element from a PushbackReader using a small recursive-descent parser. It skips any
 * <?...?> declarations before the element, then records the tag name, attributes, concatenated
 * text and child elements, building each child as a new XmlElement on the same reader. Every
 * character passes through readChar, which turns an & entity into one character and marks it
 * escaped so it is never taken as markup. Helpers peek by unreading, and a child start unreads two
 * characters, so the reader needs a pushback buffer of at least two. Malformed input raises
 * RuntimeException with a Messages text, and end of input raises EOFException.
 */
package com.lantelio.java2com;

import java.io.EOFException;
import java.io.IOException;
import java.io.PushbackReader;
import java.util.Hashtable;
import java.util.Vector;

class XmlElement {
    
    /**
     * Temporarily used during element construction for reading.
     */
    
    PushbackReader reader;
    /**
     * The last character read; helpers often read one ahead and push it back so the next reader
     * sees it again.
     */
    char current;
    boolean escaped; // current came from an entity
    
    /**
     * When this element has been read completely, tag name is its tag name 
     * and these children are its children.
     */
    
    String tagName    = "";
    String     text   = "";
    /**
     * Attribute values keyed by name; if a name repeats, the last value wins.
     */
    Hashtable  attributes = new Hashtable();
    /**
     * Child elements, in the order they appear in the document.
     */
    Vector     children   = new Vector();
    
    
    
    void readChar( )
        throws IOException
    {
        int i = reader.read();
        // Turning -1 into EOFException ensures every read loop ends at end of input instead of
        // spinning.
        if( i == -1 ) throw new EOFException();
        current = (char)i;
        escaped = current == '&';
        
        // After readEntity, current holds the decoded character while escaped stays true.
        if( current == '&' ) readEntity();
        
    };
    
    /**
     * Collects the characters between '&' and ';'. Only the one name produced by xorDecodeText is
     * accepted and becomes '<'; any other name raises UNKNOWN_TH with that name.
     */
    void readEntity( )
        throws IOException
    {
        String entity = "";
        int i = reader.read();
        if( i == -1 ) throw new EOFException();
        current = (char)i;
        while( current != ';' ) {
            entity = entity + current;
            i = reader.read();
            if( i == -1 ) throw new EOFException();
            current = (char)i;
        };
        if( entity.equals( xorDecodeText("") ) ) current = '<';
        else
            throw new RuntimeException(Messages.translate(Messages.UNKNOWN_TH, entity));
    };
    
    XmlElement( PushbackReader reader )
        throws IOException
    {
        this.reader = reader;
        
        // Besides skipping declarations, this reads the tag name and the whitespace after it.
        skipProlog();
        
        // fill in any attributes
        readAttributes();
        
        // end tag?
        readChar();
        // A '/' right after the attributes marks a self-closing element such as <a x="1"/>, which
        // has no text or children.
        if( current == '/' ) { expect('>'); return; }
        else reader.unread( current );
        
        // text, whitespace and children
        expect( '>' );
        
        while( true ) { // text, whitespace or child
            readChar();
            
            // end tag?
            if( current == '<' && !escaped ) {
                // Whitespace is allowed between '<' and either '/' or a child's name.
                skipWhitespace();
                readChar();
                if( current == '/' ) { readEndTag(); break; }
                else { // it's a child node
                    // The last character unread is read first, so pushing back the name character
                    // and then '<' lets the child's skipProlog see '<' first.
                    reader.unread(current);
                    reader.unread('<');
                    children.addElement( new XmlElement(reader) );
                };
            }
            else text = text + current;
        };
    }
    
    /**
     * With <?xml version="1.0"?> and then <root a="1">, the loop reads up to '>' and recurses. The
     * recursive call's expect skips the newline and reads '<', and since 'r' is not '?', it is
     * pushed back and tagName becomes root. The recursion also handles several declarations in a
     * row.
     */
    private void skipProlog()
        throws IOException
    {
        /* possibly a prolog. This is a typical prolog
         <?xml version="1.0" encoding="UTF-8"?>
         */
        expect('<'); readChar();
        if( current == '?' ) {
            while( true ) {
                if( current == '>' ) {
                    skipProlog();
                    return;
                };
                readChar();
            }
        }
        else this.reader.unread(current);
        
        // read tag name
        tagName = readName();
        skipWhitespace();
    }
    
    /**
     * Reads name="value" pairs until '/' or '>', which is pushed back for the constructor. Each
     * value is taken literally up to the next '"', with no trimming.
     */
    private void readAttributes()
        throws IOException
    {
        String attrib;
        skipWhitespace(); readChar();
        while( true ) {
            if( current == '/' || current == '>' ) { reader.unread( current ); return; };
            reader.unread( current );
            attrib = readName();
            String value = "";
            expect('=');
            expect('"');
            readChar();
            while( current != '"' ) {
                value = value + current;
                readChar();
            };
            attributes.put( attrib, value );
            skipWhitespace();
            readChar();
        }
    }
    
    void readEndTag()
        throws IOException
    {
        // For <a>...</b>, this throws CLOSE_TAG_NAME_NOT_MATCHED with b and a as its arguments.
        String closeTagName = readName();
        if( !closeTagName.equals( tagName ) ) {
            throw new RuntimeException(Messages.translate(Messages.CLOSE_TAG_NAME_NOT_MATCHED, closeTagName, tagName));
        };
        expect('>');
    }
    
     /**
      * A name is made only of letters, digits and '_', so it stops at characters such as '-' or
      * ':'. An empty name throws NAME_EXPECTED.
      */
     String readName()
        throws IOException
    {
        String result = "";
        readChar();
        while( Character.isLetterOrDigit(current) || current == '_' ) {
            result = result + current; readChar();
        };
        if( current==-1 ) throw new EOFException();
        reader.unread(current);
        if( result.length()==0 ) throw new RuntimeException(Messages.NAME_EXPECTED);
        return result;
    }
    
    /**
     * Reads one character past the whitespace and pushes it back, so the next read returns the
     * first non-whitespace character.
     */
    void skipWhitespace()
        throws IOException
    {
        readChar();
        while( current != -1 && Character.isWhitespace(current) ) readChar();
        reader.unread(current);
    }
    
    /**
     * Skip whitespace, read next character, assert equality.
     */
    
    void expect( char c )
        throws IOException
    {
        skipWhitespace();
        readChar();
        if( current != c )
            throw new RuntimeException(Messages.translate(Messages.CHAR_EXPECTED, new Character(c)));
    }
    
    /**
     * Position-keyed XOR with the constants 73, 119, 69, 55 and 62; index 3 uses 55.
     */
    private static String xorDecodeText(final String s) {
        char[] chars = s.toCharArray();
        int max = chars.length;
        for( int count = 0 ; count < max ; count++ ) {
            switch( count % 5 ) {
                
                case 0: { chars[count] ^= 73 ; break; }
                case 1: { chars[count] ^= 119 ; break; }
                case 2: { chars[count] ^= 69 ; break; }
                case 3: { chars[count] ^= 55 ; break; }
                
                default: { chars[count] ^= 62 ; break; }
            };
        };
        return (new String(chars));
    }
};
