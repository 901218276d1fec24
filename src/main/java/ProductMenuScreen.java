/*
 * Runs a marketing menu on a 240x320 screen that lets the user browse products listed in the
 * application descriptor and open a buy or category URI for the chosen one. loadData reads product
 * names and text ids from a byte array, isEnabled parses descriptor properties into productIndexes
 * and the parallel URI arrays, and start loads the label texts and selects the first entry. Each
 * selection reloads that entry's texts and image and reruns layout, which places components from
 * the bottom of the screen upward. pressKey sets flags in keys, update turns them into selection
 * and state changes and clears them, and paint draws the current state through TextRenderer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Implements a marketing menu that presents a list of products
 */
public abstract class ProductMenuScreen 
{
	
	//Input handling
	private byte keys = 0;                         //flags for pressed keys: 0x01 - OK; 0x02 - CANCEL; 0x04 - FIRE (also confirms); 0x08 and 0x10 - switch button; 0x20 - UP; 0x40 - DOWN
	
	//User Interface
    private boolean showBanner = true;
    /**
     * Text drawn at the bottom left of the banner; null leaves that side empty.
     */
    private Text headerText = null;
    /**
     * Text drawn at the bottom right of the banner; selectProduct sets it to null when no button
     * can be chosen.
     */
    private Text footerText = null;
    /**
     * Taken from TextRenderer.midlet in readConfig and used only to read descriptor properties.
     */
    private MIDlet midlet = null;
    /**
     * Style objects handed to TextRenderer.setStyle: index 0 for body text, 1 for an unselected
     * button, 2 for a selected button, 3 for the banner and 4 for the top bar.
     */
    private Object[] styles = null;
    
    /**
     * Set false when CANCEL is handled in the main state, and back to true by start.
     */
    private boolean running = true;
    
    //images and texts loaded for current product
    private Image backgroundImage = null;
    
    //selection and product
    private int selectedIndex = 0;
    /**
     * Value of productIndexes for the selected entry: an index into the product arrays, or -1 for
     * the LOG entry.
     */
    private int productId = 0;
    private String pendingUri = null; //URI that will be opened upon user confirmation; usually, the selected buy or category link
    private int mode = 0;                 //current selected button mode 0 = BUY; 1 = CATEGORY; 2 = none
    
    //marketing desires
    private boolean showBuy = true;
    /**
     * Together with showBuy, set by selectProduct from menuType and the URIs; layout reserves
     * space for a button, and paint draws it, only while its flag is true.
     */
    private boolean showCat = true;
    
    /**
     * This array holds the names of the products; it is loaded with the rest of the data
     */
    private String[] productNames = null;
    
    /**
     * Text ids of the title, the buy label and the name of every product
     */
    private short[] titleIds = null;
    /**
     * Indexed like productNames; selectProduct loads the text for this id into buyLabel, which
     * appears on the category button.
     */
    private short[] buyIds = null;
    /**
     * Text id of each product's name, shown under the image or under the title.
     */
    private short[] nameIds = null;
    
    //data retrieved from JAD
    private int[] productIndexes = null; //the index of this products inside the loaded products arrays (productNames, titleIds, buyIds, nameIds); also contains negative values: -1 = LOG (internal product); -2 = not present
    /**
     * One entry per element of productIndexes, read from MG_BUYURI_ plus the product name; null
     * for LOG and when the property is absent.
     */
    private String[] buyUris = null;
    /**
     * One entry per element of productIndexes, read from MG_CATURI_ plus the product name, or from
     * MG_CATURI_LOG, and trimmed.
     */
    private String[] catUris = null;
    
    //functional parameters
    private int menuType = 0; //0 - off; 1 - static; 2 - wap; 3 - wapstatic
    
    //text states
    private static final int STATE_MAIN = 0;
    private static final int STATE_CONFIRM = 1;
    private static final int STATE_EXIT = 2;
    /**
     * STATE_MAIN shows the product, STATE_CONFIRM asks before opening pendingUri, and STATE_EXIT
     * shows a message until CANCEL.
     */
    private int state = 0;
    
    /**
     * Set by layout, true only when the leftover vertical space can hold the top bar.
     */
    private boolean showTopBar = false;
    
    
    //text objects
    
    // line starts of the wrapped texts shown in the exit and confirm states
    private short[] exitLineIds = null;
    /**
     * Wrapped once in start at 230 pixels, since label texts do not change with the product.
     */
    private short[] confirmLineIds = null;
    
    /**
     * Output of TextRenderer.wrapText: element 0 is the line count, then the line starts, the end
     * of the text and the break character; layout rebuilds it for each product.
     */
    private short[] nameLineIds = null;
    /**
     * Filled only by the branch of layout without a background image, the only case in which paint
     * draws the title text.
     */
    private short[] titleLineIds = null;
    
    //current wrapped text
    private Text nameText = null;
    /**
     * Texts of the selected product, or labels 1 to 3 for the LOG entry.
     */
    private Text titleText = null;
    private Text buyLabel = null;
    
    //layout parameters
    private int topBarHeight = 0;
    /**
     * Shared width of both buttons: at least 192, widened by layout to fit the wider label plus
     * padding and marker room.
     */
    private int buttonWidth = 0;
    
    
    /**
     * Counts 6 down to 0 in paint; half of it shifts the arrows by 0 to 3 pixels.
     */
    private int cursorPhase = 6;
    
    //texts origins
    private int titleY = 0;
    /**
     * Vertical center of the arrows: halfway down the image, or halfway down the title line.
     */
    private int arrowY = 0;
    private int nameY = 0;
    private int buyY = 0;
    private int catY = 0;
    /**
     * Height of the bottom banner, 0 when hidden; also used to center the confirm and exit texts.
     */
    private int bannerHeight = 0;
    
    /**
     * Text ids of the labels, read from the data file
     */
    private short[] labelIds = new short[11];
    
    /**
     * This holds the texts for the various labels
     */
    private Text[] labels = new Text[11]; 
    
    /**
     * Draws the banner, the logos and the background
     */
    public final void paint(Graphics g)
    {
        // Every frame starts from a white screen with the clip reset to the whole display.
        clearScreen(g);
        //analyze state and draw
        TextRenderer.setGraphics(g);
        switch(state)
        {
        case STATE_MAIN:
            // Each main-state paint steps the phase 6, 5, and so on down to 0, then back to 6, a
            // seven-frame cycle that gives arrow shifts of 3, 2, 2, 1, 1, 0 and 0 pixels.
            cursorPhase--;
            if(cursorPhase < 0)
                cursorPhase = 6;
            //paint topbar & title
            if(showTopBar)
            {
                // The top bar is filled across the full width at the height layout chose, with
                // label 9 centered in it.
                g.setColor(0x4D8F);
                TextRenderer.setStyle(styles[4]);
                g.fillRect(0, 0, 240, topBarHeight);
                TextRenderer.drawText(labels[9], 120, 1, Graphics.TOP|Graphics.HCENTER);
            }
            
            if(backgroundImage != null)
            {
                //draw the appropriate background and set text positions accordingly
                //titles
                g.drawImage(backgroundImage, 120, titleY, Graphics.TOP|Graphics.HCENTER);
                
                // Arrows appear only when there is more than one entry to move between.
                if(productIndexes.length > 1)
                {
                    // Each arrow sits a quarter of the total side margin in from its edge. A 160
                    // pixel wide image leaves 80, so 80>>2=20, the left arrow starts at 16 and the
                    // right at 224, and the right arrow is drawn toward smaller x.
                    drawArrowLeft(g, ((240 - backgroundImage.getWidth()) >> 2) - 4, arrowY);
                    drawArrowRight(g, 240 - ((240 - backgroundImage.getWidth()) >> 2) + 4, arrowY);
                }
                
                //draw name
                TextRenderer.setStyle(styles[0]);
                // The image stands in for the title, so only the name is drawn as text. startAt 1
                // skips the line count, and nameLineIds[0] draws every line.
                TextRenderer.drawWrapped(nameText, nameLineIds, 1, nameLineIds[0], 120, nameY, Graphics.TOP|Graphics.HCENTER);
            }
            else
            {
                //draw plain background and product titles
                //draw title
                TextRenderer.setStyle(styles[0]);
                // Without an image, the title text goes at titleY, wrapped by layout to 208
                // pixels.
                TextRenderer.drawWrapped(titleText, titleLineIds, 1, titleLineIds[0], 120, titleY, Graphics.TOP|Graphics.HCENTER);
                
                //draw name
                TextRenderer.drawWrapped(nameText, nameLineIds, 1, nameLineIds[0], 120, nameY, Graphics.TOP|Graphics.HCENTER);
                
                if(productIndexes.length > 1)
                {
                    // Without an image, the arrows sit at the screen edges, and the right one
                    // extends back from x=239.
                    drawArrowLeft(g, 1, arrowY);
                    drawArrowRight(g, 239, arrowY);
                }
            }
            
            //draw buttons
            if(showBuy)
            {
                // drawButton() takes the vertical position first and the width second. Both
                // buttons share buttonWidth.
                drawButton(g, buyY, buttonWidth, labels[10], mode == 0);
            }
            if(showCat)
            {
                // The category button carries buyLabel and is marked selected when mode is 1; mode
                // 2 leaves both buttons unmarked.
                drawButton(g, catY, buttonWidth, buyLabel, mode == 1);
            }
            break;
            
        case STATE_CONFIRM:
            TextRenderer.setStyle(styles[0]);
            // The confirm text is centered on the middle of the area above the banner: with a 14
            // pixel banner, y is (320-14)>>1=153.
            TextRenderer.drawWrapped(labels[4], confirmLineIds, 1, confirmLineIds[0], 120, (320 - bannerHeight) >> 1, Graphics.HCENTER|Graphics.VCENTER);
            break;
            
        case STATE_EXIT:
            TextRenderer.setStyle(styles[0]);
            TextRenderer.drawWrapped(labels[0], exitLineIds, 1, exitLineIds[0], 120, (320 - bannerHeight) >> 1, Graphics.HCENTER|Graphics.VCENTER);
            break;
            
        default:
            break;
        }
        
        //draw top and bottom banners
        if(showBanner)
        {
            TextRenderer.setStyle(styles[3]);
            
            //draw text
            if(headerText != null)
            {
                // Both banner texts are anchored by their bottom edge two pixels above the screen
                // bottom; getOffsetX adds 0.
                TextRenderer.drawText(headerText, 2, 320 + TextRenderer.getOffsetX() - 2, Graphics.BOTTOM|Graphics.LEFT);
            }
            if(footerText != null)
            {
                TextRenderer.drawText(footerText, 238, 320 + TextRenderer.getOffsetX() - 2, Graphics.BOTTOM|Graphics.RIGHT);
            }
        }
    }
    
    /**
     * Supplied by a subclass; it is called with a product name or "LOG", and a null result makes
     * layout and paint use the text-only arrangement.
     */
    public abstract Image loadImage(String imgName);
    
    /**
     * Computes every vertical position from the bottom of the screen up, tracking in space how
     * much height is still free. It must rerun whenever texts, image or shown buttons change.
     */
    private void layout()
    {
        int y = 320; //y on which layouting will go; we start at the bottom most area and go up from there
        int space = 320;
        int neededWidth;
        buttonWidth = 192; //minimum button width
        
        bannerHeight = 0;
        //banner
        if(showBanner)
        {
            TextRenderer.setStyle(styles[3]);
            // The banner height is one line of style 3.
            bannerHeight = TextRenderer.getTextHeight() - TextRenderer.getOffsetX();
            y -= bannerHeight;
            space -= bannerHeight;
        }
        
        //buttons
        int btnSpacing = 2;
        // Two pixels separate the banner from the lowest button.
        y -= btnSpacing;
        space -= btnSpacing;
        // The category button is placed first because it sits lowest. With a 14 pixel font and
        // banner, y goes 320-14-2=304, then 304-5-14=285, which becomes catY.
        if(showCat)
        {
            //allocate for CAT button
            int btnHeight = 5;
            y -= btnHeight;
            space -= btnHeight;
            //determine text size for label
            {
                // Height and width are measured with the style the button will be drawn in,
                // matching drawButton.
                if(mode == 1)
                {
                    
                    TextRenderer.setStyle(styles[2]);
                }
                else
                {
                    
                    TextRenderer.setStyle(styles[1]);
                }
                int fontHeight = TextRenderer.getTextHeight() - TextRenderer.getOffsetX();
                y -= fontHeight;
                space -= fontHeight;
                //the label
                catY = y;
                // The width needed is the label width plus 6 pixels of padding on each side and
                // one font height for the selection marker; buttonWidth keeps the largest of 192
                // and each need.
                neededWidth = TextRenderer.textWidth(buyLabel) + 6 + (TextRenderer.getTextHeight() - TextRenderer.getOffsetX()) + 6;
                if(neededWidth > buttonWidth)
                {
                    buttonWidth = neededWidth;
                }
            }
        }
        // The buy button goes above it: in the example, y becomes 285-5-14=266.
        if(showBuy)
        {
            //allocate for BUY button
            int btnHeight = 5;
            y -= btnHeight;
            space -= btnHeight;
            //determine text size for label
            {
                if(mode == 0)
                {
                    
                    TextRenderer.setStyle(styles[2]);
                }
                else
                {
                    
                    TextRenderer.setStyle(styles[1]);
                }
                int fontHeight = TextRenderer.getTextHeight() - TextRenderer.getOffsetX();
                y -= fontHeight;
                space -= fontHeight;
                //the label
                buyY = y ;
                neededWidth = TextRenderer.textWidth(labels[10]) + 6 + (TextRenderer.getTextHeight() - TextRenderer.getOffsetX()) + 6;
                if(neededWidth > buttonWidth)
                {
                    buttonWidth = neededWidth;
                }
            }
        }
        // With both buttons shown, two more pixels separate them, and buyY moves to 264. The 19
        // pixel buy button then ends at 283, two pixels above catY at 285.
        if(showCat && showBuy)
        {
            //add unallocated space between buttons
            y -= btnSpacing;
            space -= btnSpacing;
            buyY = y;
        }
        
        //title & product name
        int nameSpacing = 2;
        y -= nameSpacing;
        space -= nameSpacing;
        //determine spacing
        int nameHeight;
        int imageHeight;
        
        //set style
        TextRenderer.setStyle(styles[0]);
        
        //update texts
        nameLineIds = TextRenderer.wrapText(nameText, null, 238, (short)124);
        
        // With an image, the name sits directly under it and the image top gives titleY. Without
        // one, a single title line takes the image's place.
        if(backgroundImage != null)
        {
            nameHeight = nameLineIds[0] * TextRenderer.getTextHeight() - TextRenderer.getOffsetX();
            imageHeight = backgroundImage.getHeight();
            nameY = y - nameHeight;
            y -= nameHeight;
            titleY = y - imageHeight;
            arrowY = titleY + (backgroundImage.getHeight() >> 1);
            y -= imageHeight;
            space -= nameHeight + imageHeight;
        }
        else
        {
            int titleHeight;
            // The title is wrapped to 208 pixels, 30 fewer than the name, while its height is
            // counted as one font line.
            titleLineIds = TextRenderer.wrapText(titleText, null, 208, (short)124);
            nameHeight = nameLineIds[0] * TextRenderer.getTextHeight() ;
            titleHeight = TextRenderer.getTextHeight();
            nameY = y -nameHeight ;
            y -= nameHeight;
            titleY = y - titleHeight;
            // The arrows are centered on the title line.
            arrowY = titleY + ((TextRenderer.getTextHeight() - TextRenderer.getOffsetX()) >> 1);
            y -= titleHeight;
            space -= nameHeight + titleHeight;
        }
        //one pixel above the topmost component
        space--;
        
        //top space when possible
        TextRenderer.setStyle(styles[4]);
        // The top bar is one line of style 4 plus one pixel above and below. It is shown only if
        // it fits in the space left; otherwise, the title keeps its computed place.
        topBarHeight = TextRenderer.getTextHeight() - TextRenderer.getOffsetX() + 1 + 1;
        
        if(space >= topBarHeight)
        {
            showTopBar = true;
            
            space -= topBarHeight;
        }
        else
        {
            showTopBar = false;
        }
        //if we have extra space, add it to marked components
        if(space > 0)
        {
            //distribute unused space upwards
            int topSpace = space * 3 / 10;
            // Leftover space is split: 30% stays above the title, and a quarter each goes between
            // image and name and between name and buttons. The rest, including rounding, ends up
            // under the buttons. With space 40, the parts are 12, 10 and 10, so the title and
            // arrows move up 28, the name 18 and the buttons 8.
            int band1Space = space / 4;
            int band2Space = space / 4;
            //top effect
            titleY -= space - topSpace;
            arrowY -= space - topSpace;
            //band1
            nameY -= space - topSpace - band1Space;
            //band2
            buyY -= space - topSpace - band1Space - band2Space;
            catY -= space - topSpace - band1Space - band2Space;
        }
    }
    
    /**
     * Fills a left-pointing triangle with its tip at x and a 17 pixel base 8 pixels to the right,
     * drawing one vertical line per column, then outlines it in the lighter color.
     */
    private void drawArrowLeft(Graphics g, int x, int y)
    {
        x += (cursorPhase >> 1);
        g.setColor(0x4D8F);
        for(int i = 0 ; i <= 8 ; i++)
        {
            g.drawLine(x+i, y-i, x+i, y+i);
            
        }
        g.setColor(0x6F9DC7);
        g.drawLine(x, y, x + 8, y - 8);
        g.drawLine(x, y, x + 8, y + 8);
        g.drawLine(x + 8, y - 8, x + 8, y + 8);
        
    }
    
    private void drawArrowRight(Graphics g, int x, int y)
    {
        // This mirrors drawArrowLeft(): the shift and the triangle both go toward smaller x.
        x -= (cursorPhase >> 1);
        g.setColor(0x4D8F);
        for(int i = 0 ; i <= 8 ; i++)
        {
            // Column x-i spans y-i to y+i, so the tip is at x and the base at x-8.
            g.drawLine(x-i, y-i, x-i, y+i);
        }
        g.setColor(0x6F9DC7);
        g.drawLine(x, y, x - 8, y - 8);
        g.drawLine(x, y, x - 8, y + 8);
        g.drawLine(x - 8, y - 8, x - 8, y + 8);
    }
    
    /**
     * False once CANCEL was handled in the main state, until start runs again.
     */
    public final boolean isRunning()
    {
        return running;
    }
    
    /**
     * Opens the menu: loads the label texts from the ids loadData read, wraps the exit and confirm
     * texts and selects the first product, which the first paint needs. isEnabled() must be true.
     */
    public final void start()
    {
        // Label texts are looked up by the ids loadData read, so loadData and
        // TextRenderer.loadStrings must have run first.
        for(int i = 0 ; i < labels.length ; i++)
        {
            labels[i] = TextRenderer.loadText(labelIds[i], null);
        }
        // Style 0 is set first because wrapText measures with the current style's font.
        TextRenderer.setStyle(styles[0]);
        exitLineIds = TextRenderer.wrapText(labels[0], null, 230, (short)124);
        confirmLineIds = TextRenderer.wrapText(labels[4], null, 230, (short)124);
        running = true;
        state = STATE_MAIN;
        selectedIndex = 0;
        // Selecting entry 0 needs a non-empty productIndexes, which holds whenever isEnabled
        // returned true.
        selectProduct(0);
    }
    
    /**
     * Consumes the key flags gathered since the last call, acts on at most one of them, and clears
     * them all at the end in every state.
     */
    public final void update()
    {
        switch(state)
        {
        case STATE_MAIN:
            // UP moves to the previous entry and wraps: with three entries, index 0 becomes 2.
            if((keys & 0x20) != 0)
            {
                if(productIndexes.length > 0)
                {
                    selectedIndex--;
                    if(selectedIndex < 0)
                        selectedIndex = productIndexes.length - 1;
                    productId = productIndexes[selectedIndex];
                    selectProduct(selectedIndex);
                    
                    break;
                }
                
            }
            // DOWN moves forward and wraps: index 2 of three becomes 3 % 3 = 0.
            if((keys & 0x40) != 0)
            {
                if(productIndexes.length > 0)
                {
                    selectedIndex++;
                    selectedIndex %= productIndexes.length;
                    productId = productIndexes[selectedIndex];
                    selectProduct(selectedIndex);
                    break;
                }
                
            }
            // Either switch flag flips between the buy (0) and category (1) buttons, but only
            // while the buy button is shown; any mode other than 1 becomes 1.
            if(((keys & 0x08) != 0) || ((keys & 0x10) != 0))
            {
                if(productIndexes.length > 0 && showBuy)
                {
                    if(mode == 1)
                    {
                        mode = 0;
                    }
                    else
                    {
                        mode = 1;
                    }
                    break;
                }
                
            }
            // CANCEL in the main state ends the menu, and it wins over OK or FIRE set in the same
            // call.
            if((keys & 0x02) != 0)
            {
                running = false;
                break;
            }
            else if(((keys & 0x01) != 0) || ((keys & 0x04) != 0))
            {
                // Choosing buy asks for confirmation of the buy URI, with labels 8 and 7 in the
                // banner.
                if(mode == 0)
                {
                    pendingUri = buyUris[selectedIndex];
                    setHeader(labels[8]);
                    setFooter(labels[7]);
                    state = STATE_CONFIRM;
                    break;
                }
                else if(mode == 1)
                {
                    // In the static menu, or in the wapstatic menu when the category URI is empty,
                    // the exit message is shown instead of a link; otherwise the category URI goes
                    // to confirmation. Mode 2 does nothing here.
                    if((menuType == 1) ||
                            (menuType == 3 && ((catUris[selectedIndex] == null) || (catUris[selectedIndex].compareTo("") == 0))))
                    {
                        setHeader(labels[6]);
                        setFooter(null);
                        state = STATE_EXIT;
                    }
                    else
                    {
                        setHeader(labels[8]);
                        setFooter(labels[7]);
                        pendingUri = catUris[selectedIndex];
                        state = STATE_CONFIRM;
                    }
                    break;
                }
            }
            break;
        case STATE_CONFIRM:
            // CANCEL returns to the product with the main banner texts. OK, but not FIRE, hands
            // pendingUri to the two hooks and leaves the state unchanged.
            if((keys & 0x02) != 0)
            {
                setHeader(labels[6]);
                setFooter(labels[5]);
                state = STATE_MAIN;
            }
            else if((keys & 0x01) != 0)
            {
                // onLaunch runs before onOpenUri receives the URI.
                onLaunch();
                onOpenUri(pendingUri);
            }
            break;
        case STATE_EXIT:
            if((keys & 0x02) != 0)
            {
                setHeader(labels[6]);
                setFooter(labels[5]);
                state = STATE_MAIN;
            }
            break;
            
        default:
                break;
            
        }
        // Clearing here makes each press act in a single update only.
        keys=0;
    }
    
    
    /**
     * Resets the clip to the full 240x320 area and fills it white; a subclass may override it.
     */
    protected void clearScreen(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 320);
    }
    
    /**
     * Hook called just before onOpenUri when the user confirms; empty by default.
     */
    protected void onLaunch()
    {
    }
    
    /**
     * Must be set before start, layout or paint, which read indexes 0 to 4.
     */
    public final void setStyles(Object[] styles)
    {
        this.styles = styles;
    }
    
    /**
     * Changed on each state or selection change; null hides the header text.
     */
    protected void setHeader(Text txt)
    {
        headerText = txt;
    }
    
    protected void setFooter(Text txt)
    {
        footerText = txt;
    }
    
    /**
     * Hook that receives the confirmed buy or category URI; empty by default.
     */
    protected void onOpenUri(String uri)
    {
        
    }
    
    /**
     * Flags are ORed into keys, so several keys pressed between two update calls are all seen by
     * the next one.
     */
    public final void pressKey(int key)
    {
        //key 1 sets the CANCEL flag and key 2 the OK flag; any other value is a flag itself
        if(key == 1)
        {
            keys |= 0x02;
            
        }
        else if(key == 2)
        {
            keys |= 0x01;
            
        }
        else
        {
            keys |= key;
        }
    }
    
    private void readConfig()
    {
        // Needs TextRenderer.setMidlet to have run, and also loadData, since products are checked
        // against productNames.
        midlet = TextRenderer.midlet;
        String impl = midlet.getAppProperty("MG_Impl");
        // "off" matches only in lower case, while the other values are compared after lowercasing.
        // An unknown value disables the menu and leaves productIndexes null, so isEnabled reads
        // the descriptor again on its next call.
        if((impl == null) || impl.equals("off"))
        {
            menuType = 0;
        }
        else
        {
            if(impl.toLowerCase().equals("static"))
            {
                menuType = 1;
            }
            else if(impl.toLowerCase().equals("wap"))
            {
                menuType = 2;
            }
            else if(impl.toLowerCase().equals("wapstatic"))
            {
                menuType = 3;
            }
            else
            {
                menuType = 0;
                return;
            }
            //read the products
            String products = midlet.getAppProperty("MG_PRODUCTS");
            // An absent or empty MG_PRODUCTS disables the menu.
            if((products == null) || (products.length() == 0))
            {
                menuType = 0;
                return;
            }
            else
            {
                //check how many product we have
                //1. count them  
                int productCount = 0;
                // The first pass counts the comma-separated tokens that are LOG or an exact,
                // untrimmed match of a loaded product name. Unknown and empty tokens are not
                // counted, and a repeated token is counted each time it appears.
                int lastComma = -1;
                do
                {
                    // The last token runs to the end of the string, and indexOf returning -1 ends
                    // the loop.
                    int nextComma = products.indexOf(',', lastComma + 1);
                    String currentProduct = (nextComma == -1) ?
                        products.substring(lastComma + 1)
                        :
                        products.substring(lastComma + 1, nextComma);
                    lastComma = nextComma;
                    if(currentProduct.equals("LOG"))
                    {
                        productCount++;
                    }
                    else
                    {
                        boolean present = false;
                        for(int i = 0 ; i < productNames.length ; i++)
                        {
                            if(productNames[i].equals(currentProduct))
                            {
                                present = true;
                                break;
                            }
                        }
                        if(present)
                        {
                            productCount++;
                        }
                    }
                }
                while(lastComma != -1);
                //product names can be taken from raw data; category and buy are from JAD
                if(productCount == 0)
                {
                    // No usable entry disables the menu, but the arrays are still allocated empty,
                    // so isEnabled does not call readConfig again.
                    menuType = 0;
                }
                productIndexes = new int[productCount];
                buyUris = new String[productCount];
                catUris = new String[productCount];
                
                //2. memorize
                lastComma = -1;
                // The second pass walks the same tokens and fills slot i from each counted one.
                // For "A,X,LOG" with only A loaded, slot 0 gets A's index, X is skipped by the i--
                // below, and slot 1 gets -1.
                for(int i = 0 ; i < productIndexes.length ; i++)
                {
                    int nextComma = products.indexOf(',', lastComma + 1);
                    String currentProduct = (nextComma == -1) ?
                        products.substring(lastComma + 1)
                        :
                        products.substring(lastComma + 1, nextComma);
                    lastComma = nextComma;
                    if(currentProduct.equals("LOG"))
                    {
                        // LOG has no buy URI; its category URI comes from MG_CATURI_LOG.
                        productIndexes[i] = -1;
                        buyUris[i] = null;
                        catUris[i] = midlet.getAppProperty("MG_CATURI_LOG");
                        if(catUris[i] != null)
                        {
                            catUris[i] = catUris[i].trim();
                        }
                    }
                    else
                    {
                        //search product in list of products
                        productIndexes[i] = -2;
                        buyUris[i] = null;
                        catUris[i] = null;
                        for(int j = 0 ; j < productNames.length ; j++)
                        {
                            if(productNames[j].equals(currentProduct))
                            {
                                //we want this product and it exists!
                                productIndexes[i] = j;
                                
                                //read URIs
                                buyUris[i] = midlet.getAppProperty("MG_BUYURI_" + currentProduct);
                                // Found URIs are trimmed; a missing property stays null.
                                catUris[i] = midlet.getAppProperty("MG_CATURI_" + currentProduct);
                                if(buyUris[i] != null)
                                {
                                    buyUris[i] = buyUris[i].trim();
                                }
                                if(catUris[i] != null)
                                {
                                    catUris[i] = catUris[i].trim();
                                }
                                break;
                            }
                        }
                        if(productIndexes[i] == -2)
                        {
                            //not found
                            i--;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Reads the descriptor on the first call. productIndexes stays null when the menu is off or
     * MG_Impl or MG_PRODUCTS is unusable, and then each call reads it again.
     */
    public final boolean isEnabled()
    {
        if(productIndexes == null)
        {
            readConfig();
        }
        return menuType != 0;
    }
    
    
    /**
     * Loads the texts and image for the entry at index and decides from menuType and the URIs
     * which buttons to show and which one is preselected in mode.
     */
    private void selectProduct(int index)
    {
        productId = productIndexes[index];
        if(productId != -1)
        {
            backgroundImage = loadImage(productNames[productId]);
            nameText = TextRenderer.loadText(nameIds[productId], null);
            buyLabel = TextRenderer.loadText(buyIds[productId], null);
            titleText = TextRenderer.loadText(titleIds[productId], null);
            // Static (1) shows only the category button. Wap (2) shows none. Wapstatic (3) shows
            // category and adds a preselected buy button when the buy URI is non-empty.
            switch(menuType)
            {
            case 1:
                showBuy = false;
                showCat = true;
                mode = 1;
                break;
            case 2:
                showBuy = false;
                showCat = false;
                mode = 2;
                break;
            case 3:
                showCat = true;
                if((buyUris[index] == null) || (buyUris[index].compareTo("") == 0))
                {
                    showBuy = false;
                    mode = 1;
                }
                else
                {
                    showBuy = true;
                    mode = 0;
                }
                break;
            default:
                break;
            }
        }
        else
        {
            // The LOG entry uses the image named "LOG" and labels 1 to 3 instead of product texts,
            // and never has a buy button.
            backgroundImage = loadImage("LOG");
            nameText = labels[1];
            buyLabel = labels[2];
            titleText = labels[3];
            showBuy = false;
            if(menuType == 2)
            {
                if((catUris[index] != null) && (catUris[index].compareTo("") != 0))
                {
                    //the category link does not change anything here
                }
                showCat = false;
                mode = 2;
            }
            else
            {
                showCat = true;
                mode = 1;
            }
        }
        
        // The footer appears only when a button can be chosen.
        if(mode != 2)
        {
            setFooter(labels[5]);
        }
        else
        {
            setFooter(null);
        }
        setHeader(labels[6]);
        // Layout reruns because the name, labels and image size change with the entry.
        layout();
    }
    
    /**
     * Draws a framed button centered horizontally at y, with a selection marker when the style
     * alone cannot show selection.
     */
    private void drawButton(Graphics g, int y, int w, Text label, boolean selected)
    {
        boolean inverse = false;
        int sty = 0;
        if(selected)
        {
            sty = 2;
            TextRenderer.setStyle(styles[sty]);
            // When the selected and unselected styles are the same object, colors cannot show
            // selection, so the marker is drawn.
            if(styles[2] == styles[1])
            {
                inverse = true;
            }
        }
        else
        {
            sty = 1;
            TextRenderer.setStyle(styles[sty]);
        }
        int fontHeight = TextRenderer.getTextHeight() - TextRenderer.getOffsetX();
        int h = 3 + fontHeight + 2;
        // Width 192 gives x=24; the height is the font height plus 5, so 19 for a 14 pixel font.
        int x = (240 - w)  >>1;
        //draw frame
        int radius = 3;
        g.setColor(0);
        // A black fill, then a blue fill one pixel smaller, leaves a dark right and bottom edge;
        // the light lines form the top and left edges.
        g.fillRect(x, y, w, h);
        g.setColor(0x4D8F);
        g.fillRect(x, y, w - 1, h - 1);
        
        g.setColor(0x6F9DC7);
        g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
        g.drawLine(x + 1, y + 1, x + 1, y + h - 3);
        
        //draw selection marker
        if(inverse)
        {
            g.setColor(0xFFFFFF);
            
            // The marker is a right-pointing triangle with its tip at cx, each column leftward
            // growing by one pixel above and below. With a 14 pixel font, cx is x+10 and the
            // radius is 6.
            int cx = (x + ((fontHeight) >> 1) + radius);
            int cy = (y + (h >> 1));
            int sphereRadius = ((fontHeight) >> 1) - 1;
            for(int i = 0 ; i <= sphereRadius ; i++)
            {
                g.drawLine(cx - i, cy - i, cx - i, cy + i);
            }
            
        }
        //draw label
        TextRenderer.drawText(label, 120, y + 2, Graphics.TOP|Graphics.HCENTER);
        
    }
    
    /**
     * Loads the product names and the text ids of products and labels
     * @param data the raw bytes loaded from the data file
     */
    public final void loadData(byte[] data)
    {
        // analyze metadata
        int rpos = 1;       // the first byte is skipped
        
         // analyze product names
         byte count = data[rpos++];
         
         // we know the number of elements in every array
         productNames = new String[count];
         titleIds = new short[count];
         buyIds = new short[count];
         nameIds = new short[count];
         
         // read product names
         for(int i = 0 ; i < count ; i++)
         {
             // Each name is a length byte followed by that many bytes, decoded with the platform
             // default encoding.
             byte len = data[rpos++];
             productNames[i] = new String(data, rpos, len);
             rpos += len;
         }
         
         // After the names come three blocks of count big-endian shorts: title ids, buy ids
         // starting count*2 bytes later, and name ids starting count*4 bytes later. With count 3,
         // they start at rpos, rpos+6 and rpos+12.
         int stride2 = count << 1;
         int stride4 = count << 2;
         
         // read & link data for each product
         for(int i = 0 ; i < count ; i++)
         {
             titleIds[i] = TextRenderer.readShort(data, rpos);
             buyIds[i] = TextRenderer.readShort(data, rpos + stride2);
             nameIds[i] = TextRenderer.readShort(data, rpos + stride4);
             // rpos advances only through the title block; the skip after the loop jumps over the
             // other two.
             rpos += 2;
         }
         
         //setup text ids for our strings
         rpos += stride4;
         
         // Eleven label ids follow the three blocks, stored in labelIds for start to load.
         for(int i = 0 ; i < labels.length ; i++)
         {
             labelIds[i] = TextRenderer.readShort(data, rpos);
             rpos += 2;
         }
    }
}
