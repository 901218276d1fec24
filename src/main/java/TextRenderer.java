import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class TextRenderer {

    /**
     * Index of the first character considered when wrapping a text
     */
    private static int textStart = 0;

    /**
     * The number of characters considered when wrapping a text;
     * a negative value means the whole text
     */
    private static int fixedLength = -1;

    private static String[] strings;

    private static byte currentLang = -1;


    private static Graphics graphics;

    public static MIDlet midlet;

    static short readShort(byte[] data,int pos)
    {
        // The two bytes are read as a signed big-endian short. Bytes 0x01 and 0x02 give 258.
        return (short)(((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF));
    }

    /**
     * This is the default style until setStyle() is called. Every text measure and draw uses
     * whichever style is current.
     */
    public static TextStyle textStyle=new TextStyle(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL),0xFFFFFF,0x000000,true);


    /**
     * Creates a new style object, for use in our game text rendering
     * @param type the style type
     * @return a new Object that can be set as the default style for
     * Text rendering using <code>setStyle(Object style)</code>
     */
    public static Object createStyle(int type)
    {
        // Types other than 0 to 3 get the grey fill with a black outline.
        int fillColor = 0x7E7A7E;
        int lineColor = 0;
        boolean hasOutline=true;

        if(type == 0)
        {
            lineColor = 0x1C3E6C;
        }
        else if(type == 1)
        {
            lineColor = 0xFFFFFF;
            hasOutline=false;
            fillColor = 0xFFFFFF;
        }
        else if(type == 2)
        {
            hasOutline=false;
            fillColor = 0xFFFFFF;
        }
        else if(type == 3)
        {
            fillColor = 0xFF0000;
            hasOutline=false;
        }

        return new TextStyle(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL),fillColor,lineColor,hasOutline);
    }

    /**
     * Sets the text style to use when rendering text
     * @param style the style will have been previously created by the
     * <code>createStyle</code> method
     */
    public static void setStyle(Object style)
    {
        // The style must be one returned by createStyle(). The cast throws ClassCastException for
        // anything else.
        textStyle = (TextStyle)style;
    }

    /**
     * Always returns 0
     */
    public static int getStatus(int param)
    {
        return 0;
    }

    /**
     * Returns the height of the font of the selected style
     */
    public static int getTextHeight()
    {
        return textStyle.font.getHeight();
    }


     /**
     * Draws a text; nothing is drawn if <code>txt</code> or its string is null
     * @param txt - holds the text to be drawn
     * @param x - the horizontal position
     * @param y - the vertical position
     * @param flags - determines how the text should displayed relatively to the
     * x and y values
     */
    public static void drawText(Text txt,int x,int y,int flags)
    {
        if(txt!=null && txt.text!=null)
        {
            drawString(txt.text,x,y,flags);
        }
    }

    public static void drawTextRange(Text txt,int offset,int len,int x,int y,int flags)
    {
        // Ranges that are empty or outside the text are skipped silently. txt and its string must
        // not be null here.
        if(len>0 && offset>=0 && offset+len<=txt.text.length())
        {
            drawString(txt.text.substring(offset,len+offset),x,y,flags);
        }
    }

    static void drawString(String txt,int x,int y,int flags)
    {
        graphics.setFont(textStyle.font);
        int fHeight=textStyle.font.getHeight();


        if (txt != null)
        {
            int width=stringWidth(txt);
            int xOffset = 0;
            int yOffset = 0;

            //horizontal offset correction
            if ((flags & Graphics.RIGHT) != 0)
            {
                // The anchor is applied by hand from the measured width, and the string is then
                // drawn with anchor 0, which is TOP|LEFT. A 50-pixel string with HCENTER starts 25
                // pixels left of x.
                xOffset = 0-width;
            }
            else if ((flags & Graphics.HCENTER) != 0)
            {
                xOffset = 0-(width >> 1);
            }

            //vertical offset correction
            if ((flags & Graphics.BOTTOM) != 0)
            {
                // BOTTOM raises the text by a full font height, and VCENTER raises it by half.
                yOffset = 0-fHeight;
            }
            else if ((flags & Graphics.VCENTER) != 0)
            {
                yOffset = 0-fHeight/2;
            }


            // When hasOutline is set, a copy is drawn 1 pixel down and right in the outline
            // color under the main text.
            if(textStyle.hasOutline)
            {
                graphics.setColor(textStyle.lineColor);
                graphics.drawString(txt,x+xOffset+1,y+yOffset+1,0);
            }
            graphics.setColor(textStyle.fillColor);
            graphics.drawString(txt,x+xOffset,y+yOffset,0);
        }
    }


    public static void drawWrapped(Text txt,short[] offsets,int startAt,int lines,int x,int y,int flags)
    {
        //paint each line

        int lastLine=startAt+lines;
        int lineLen;
        // A wrapped-lines array holds the line count n, then n line starts, then the end of the
        // text, then the break character at index n + 2. Two lines give an array of length 5.
        short breakChar=offsets[(offsets[0]&0xffff)+2];
        for(int l=startAt ; l<lastLine ; l++)
        {
            int start=offsets[l]&0xffff;
            lineLen= (offsets[l+1]&0xffff)-start;
            //if the break character is at the end of the line(the break character is last char before start of next line
            if(txt.charAt((offsets[l+1]&0xffff)-1)==breakChar)
            {
                lineLen--;
            }
            drawTextRange(txt,start,lineLen,x,y,flags);
            y+=textStyle.font.getHeight();
        }
    }


    private static int charWidth(Text txt,int c)
    {
        // Each character is measured 1 pixel wider than its font width. Wrapped widths are
        // therefore larger than stringWidth() of the same text.
        return textStyle.font.charWidth((char)c)+1;
    }

    /**
     * Wraps the text into lines of at most <code>lineLen</code> pixels, also
     * breaking at <code>codeChar</code>. Element 0 of the result holds the
     * number of lines, followed by the line starts, the end of the text and
     * the break character
     * @param txt the text to wrap
     * @param linesArray the array to fill, or null to allocate one
     * @param lineLen the maximum line width
     * @param codeChar the character that forces a line break
     * @return the array of line starts, trimmed to its used length
     */
    public static short[] wrapText(Text txt,short[] linesArray,int lineLen,short codeChar) {
        
        if(linesArray==null)
        {
            // A new array holds 100 entries, enough for at most 97 lines.
            linesArray=new short[100];
        }
        
        boolean makeExactArray=true; //this instructs whether the exact needed array should be returned
        int segmentLen=((fixedLength>=0)?fixedLength:(txt.text.length()));
        int lineStart=textStart; //absolute value in the array for the character that starts a line
        int currentLineLen=0; //the current accumulated width
        int prevCharWidth=0;
        int indexOfBreakChar=-1;
        int arrayIndex=1; //we have the line count first
        int lastCharWidth=0;
        
        char ch;
        int limit=textStart+segmentLen;
        for(int i=textStart; i<limit; i++)
        {

            ch=(char)txt.charAt(i);
            
            // The break character ends the current line and is kept at that line's end.
            // drawWrapped() drops it there.
            if(ch==codeChar)
            {
                linesArray[arrayIndex++]=(short)(lineStart); //the char at this index starts the next line
                lineStart=i+1; //the next line will start at the next char
                currentLineLen=0;
                prevCharWidth=0;
                indexOfBreakChar=-1;
            }
            else
            {
                
                lastCharWidth=charWidth(txt,ch);
                currentLineLen+=lastCharWidth;
                prevCharWidth+=lastCharWidth;
                // A space is the last place a line may break; the width after it moves on with it.
                if(ch==' ')
                {
                    indexOfBreakChar=i;
                    prevCharWidth=0;
                }
            
                if(currentLineLen>lineLen)
                {
                    //start a new line
                    linesArray[arrayIndex++]=(short)lineStart;

                    // The new line starts with the character that overflowed, and that character's
                    // width is carried into the new line.
                    if(indexOfBreakChar==-1)
                    {
                       lineStart=i;
                       currentLineLen=lastCharWidth;
                       prevCharWidth=0;
                    }
                    else
                    {
                       //the line start should be the line start+1
                       lineStart=indexOfBreakChar+1;
                       indexOfBreakChar=-1;
                       currentLineLen=prevCharWidth;
                       prevCharWidth=0;
                    }
                }
            }
        }

        //number of lines + 1
        if(lineStart<=(textStart+segmentLen)-1)
        {
            linesArray[arrayIndex++]=(short)lineStart;
        }
        
        // The entry after the last line start is the end of the text, which drawWrapped() uses to
        // find the length of the last line.
        linesArray[arrayIndex]=(short)(textStart+segmentLen);
        linesArray[0]=(short)(arrayIndex-1);
        linesArray[(linesArray[0]&0xffff)+2]=codeChar;

        if(makeExactArray)
        {
            // The result is trimmed to n + 3 entries: the count, n starts, the end, and the break
            // character.
            short[] exactArray=new short[(linesArray[0]&0xffff)+3];
            System.arraycopy(linesArray,0,exactArray,0,exactArray.length);
            linesArray=exactArray;
        }

        return linesArray;
    }

    public static int textWidth(Text text)
    {
        return stringWidth(text.text);
    }

    static int stringWidth(String string)
    {
        return textStyle.font.stringWidth(string);
    }

    /*
     * Always returns 1
     */
    public static int getSegmentCount(byte[] jtlTable)
    {
        return 1;
    }

    public static Text loadHeaderText(int segment,int textId,Text openHeader)
    {

        System.out.println("getheaderstring    textid=="+textId);

        return loadText(textId,openHeader);
    }

    /**
     * When openText is given, it is reused and overwritten. The id must be a valid index into the
     * loaded strings.
     */
    public static Text loadText(int id,Text openText)
    {
        if(openText==null)
        {
            openText = new Text();
        }
        openText.text=strings[id];
        openText.id=id;
        return openText;
    }

    public static int getCurrentLang()
    {
        return currentLang;
    }

    public static boolean isLang(int lang)
    {
        System.out.println("load string");
        // Every call reloads all the strings from /lang2.data.
        TextRenderer.loadStrings("/lang2.data");
        System.out.println("end load string");

        return currentLang==lang;
    }

    /**
     * Loads the text data file located at the provided <tt>locator</tt>:
     * the number of strings followed by the length and the UTF-8 bytes
     * of every string.
     * The strings loaded can be used by their ID.
     *
     * @param locator - the path to the data file
     */
    public static void loadStrings(String locator)
    {
        InputStream is=null;

        try
        {
            //open the given resource for reading
            is = "".getClass().getResourceAsStream(locator);

            // The two bytes are combined low byte first. Bytes 0x2C and 0x01 give 300.
            int numberOfStrings= readLength(is.read(),is.read());

            strings=new String[numberOfStrings];
            DataInputStream data=new DataInputStream(is);
            for(int i=0;i<numberOfStrings;i++)
            {
                int stringLength=readLength(is.read(),is.read());
                byte[] stringBytes=new byte[stringLength];
                // readFully() reads on until the whole string is in, as a single read() may return
                // fewer bytes than asked for.
                data.readFully(stringBytes);
                strings[i]=new String(stringBytes,"UTF-8");
            }
        }
        catch(IOException e)
        {
        }
        finally
        {
            //close the file in any events
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    //let garbage collector deal with it
                }
            }
        }
    }

    /**
     * Combines two bytes into a length, the second byte being the high one;
     * negative byte values are corrected by 256
     */
    static int readLength(int first,int second)
    {
        if(second < 0)
        {
            second += 256;
        }
        // A second byte of 0x01 and a first byte of 0x2C give (1 << 8) + 44 = 300.
        int res = (second << 8) + first;
        if(first < 0)
        {
            res += 256;
        }
        return res;
    }
    
    
    public static void setMidlet(MIDlet midlet)
    {
        TextRenderer.midlet=midlet;
    }
    
    public static void setGraphics(Graphics graphics)
    {
       // Every later draw call goes to this Graphics, so it must be set before any text is drawn
       // in a paint.
       TextRenderer.graphics=graphics;
    }

    public static void drawRegion(Image image,int sx,int sy,int w,int h,int flag,int dx,int dy,int anchor)
    {
        graphics.drawRegion(image, sx, sy, w, h, flag, dx, dy, anchor);
    }
            
    public static void  reserved(int r0)
    {
        
    }
    
    public static void setClipRect(Graphics graphics, int x, int y, int w, int h)
           {
                graphics.setClip(x, y, w, h);
                // setClip() replaces the clip, and clipRect() with the same rectangle then leaves
                // it unchanged.
                graphics.clipRect(x, y, w, h);
       }

    public static void fillTriangleColor(int x1, int y1, int x2, int y2, int x3, int y3, int color)
    {
           // The alpha bits are forced fully opaque whatever the top byte of color was.
           graphics.setColor(0xff000000 | color);
           graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
    
    /**
     * Always returns 0
     */
    public static int getOffsetX()
    {
        return 0;
    }

}
