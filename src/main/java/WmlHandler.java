/*
 * Turns a streamed WML deck into page content. load prepares the page and token stream once, then
 * parseLoop walks the tokens. For each element it calls a per-tag parse method on open, recurses
 * into the children, and calls closeTag on close. Buffered text is flushed through handleText
 * before each tag and at each level end. Shared fields carry element state across these calls:
 * cardIndex gates most page writes to the selected card, currentAnchor holds the action that
 * nested tags attach to, and the select and option fields collect choices until closeTag commits
 * them. Image and UCAD fetches go through a second ResourceLoader that requestResource starts on
 * first use.
 */
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

final public class WmlHandler {
    


    /**
     * Set on the first load call and kept, so a later load continues the same token stream instead
     * of starting over.
     */
    public HtmlTokenizer st = null;


    /**
     * Event opened by an onevent tag; closeTag binds it to the current action, or to the option
     * being built, then clears it. A refresh inside sets its mode to 1, which makes setvar write
     * straight into BrowserPage.variables.
     */
    private BrowserEvent pendingEvent = null; 




    /**
     * Non-null only between a template open and close tag; it lets go, postfield, setvar, refresh,
     * do and prev work outside a selected card.
     */
    private Object tpl = null;

   
    private Browser browser;

    public ResourceLoader rl;                               // main loader instance
    public ResourceLoader loaderThread;                     // secondary loader for images, CSS and UCAD requests

    
    private BrowserPage page = null;
    /**
     * -1 until parseCard finds the card to render, then 1 until that card closes; handlers check
     * it before writing to the page.
     */
    private int cardIndex = -1;
    
    /**
     * Starting at 999 means numeric link texts above 999 never become the refresh link.
     */
    private int lowestValue = 999;                          // lowest numeric link text so far
    /**
     * Link bytes of the open a element, or null outside one; handleText and img use it to tell
     * whether content sits inside a link.
     */
    private byte[] lastAnchor = null;
    
    /**
     * Action id that nested go, postfield, setvar, prev, inputs and select boxes attach to; 0
     * means none is open, and closeTag resets it to 0 when an anchor, onevent or do ends.
     */
    private int currentAnchor = 0;
    /**
     * True from a select open until it closes; while set, all text goes to optionText instead of
     * the page.
     */
    private boolean inSelect = false;
    private String optionValue = null;
    private String selectIname = null;
    private String selectIvalue = null;
    private boolean multiple = false;
    /**
     * One Object[] per option (text, value bytes, onpick, event) for the current select; recreated
     * by parseSelect and dropped when the select closes.
     */
    private Vector optarray = null;
    private boolean inOption = false;
    private String selectName = null;
    private String selectValue = null;
    private String optionOnpick = null;                     //target url for option change
    private String optionText = null;
    private BrowserEvent optionEvent = null;
    private boolean inAnchor = false;                       // anchor element state
    private String anchorText = null;
    private boolean inDo = false;
    private String doLabel = null;
    String baseUrl;
    /**
     * parseTimer sets it to the timer value divided by 10.
     */
    public long delay = -1;                                 //refresh timeout
    public Vector events = null;
    /**
     * Id of the card to render; when null, the first card reached is rendered.
     */
    String targetCard = null;
    boolean finished = false;
    /**
     * Counts only options that have no value, so they get the values 1, 2, 3 in order; reset when
     * the select closes.
     */
    private int optionIndex = 0;
    private Hashtable entries = null;
    private Hashtable optionnames = null;
    private boolean firstPaint = true;                      // is first page paint?
    private int updateCount = 0;                            // page updates counter
    /**
     * When 1, tag names become script entries and their text goes to Labels.evaluate instead of
     * the page.
     */
    int jsvar = 0;
    ScriptContext eh = null;
    
    private String currentEntry = null;                     // current script entry
    
    //font & style parameters
    private int alignment = 0;
    /**
     * Counts UCAD texts that passed the prefix and id checks, compared with Config.maxUcadRequests
     * before each request.
     */
    private byte ucadCount = 0;
    private int fontType = 0;                               // normal, bold, italic or underline
    /**
     * Fixed at the size of the configured font; only fontType changes while parsing.
     */
    private int fontSize = Util.getFont(Util.getFontSetting()).getSize();

    
    //parser buffers
    private StringBuffer wbuf = new StringBuffer(128);

    /**
     * Keeps the browser, main loader and target page; nothing is parsed until load is called.
     */
    public WmlHandler(Browser browser,ResourceLoader rl , BrowserPage page) {
	this.browser = browser;
	this.rl = rl;
	this.page = page;
    }

    
    /**
     * Prepares the loader and page only on the first call, when there is neither a token stream
     * nor a script context yet. It builds the tokenizer once, prefetches its first token and
     * parses until the deck ends, the card closes or the loader stops. A later call ignores s and
     * resumes the existing stream.
     */
    final void load(InputStream s) {
	try {
	    if(rl != null && eh == null && st == null) {
		rl.prepare();
		page.setFastMode();
		page.loadDefault();
		TabGroup.appendInfo(page);
	    }
	    
	    if(st == null) {
		st = new HtmlTokenizer(0);                            // create the tokenizer
		st.setInput(s, rl.charset);
		st.setMode(0);
		st.nextToken();                                      // prefetch the first token	    
	    }
	    
	    parseLoop();           
	} catch (Throwable e) {
	    // The loader is marked inactive on any failure before deciding whether to pass it on.
	    if(rl != null) {
		rl.active = false;
	    }
	    // encoding and runtime failures are passed on, anything else ends the load quietly
	    if(e instanceof UnsupportedEncodingException) {
		// UnsupportedEncodingException is checked, so rethrow passes it out unwrapped without a
		// throws clause.
		throw WmlHandler.<RuntimeException>rethrow(e);
	    }
	    if(e instanceof RuntimeException) {
		throw (RuntimeException) e;
	    }
	}
    }
    
    /**
     * Processes tokens at one nesting level until the level ends (case 3), the deck ends (case 1)
     * or the selected card closes. Each element with children is handled by a recursive call, so
     * the stack depth follows the element nesting.
     */
    private void parseLoop() {
	
	StringBuffer text = this.wbuf;
	text.setLength(0);
	
	boolean stop = false;
	
	do {
	    try {
		// Checked before every token, so stopping the loader ends parsing at the next token.
		if(rl != null && !rl.isRunning()) {
		    return; 
		}			      
		// get the tokens type
		int tokenType = st.getTokenType();
		switch(tokenType) {

		// Setting finished also ends the loop in every enclosing recursive call.
		case 1:
		    stop = true;
		    finished = true;
		    break;
		    
		case 2:

		    // Pending text is flushed first, so it lands in the page before anything the tag adds.
		    if(text != null && text.length() > 0) {
			handleText(text.toString());        // append text to the document
			text.setLength(0);
		    }

            String name = st.getTagName();
            String tag = name;

			// While jsvar is 1 a tag only names the script entry and no other tag handling runs.
			if(jsvar == 1) {
			    currentEntry = tag;                    //store current script entry
			} else if("a".equals(tag)) {
			    if(cardIndex == -1) {
				
			    } else {
				if(st.getAttributeCount() > 0) { //active link 
				    String ref = st.getAttribute("href");
				    if(ref != null && ref.length() != 0) {
					// Relative href values are resolved against baseUrl before the link begins.
					ref = UrlUtil.resolve(baseUrl, ref);
					page.beginLink(ref, st.getAttribute("confirm"));
					lastAnchor = page.getCurrentLink();
				    }
				}
			    }			    
			} else if("anchor".equals(tag)) {
			    if(cardIndex != -1) {		 
				inAnchor = true;
				// Opens an "ext:" action that nested go, setvar and prev attach to; the anchor's
				// text waits in anchorText for flushAnchor.
				currentAnchor =  page.addAction(Util.toBytes("ext:"), 0, 0, null, null);
			    }
			} else if("go".equals(tag)) {
			    // go fills in the request of the action in currentAnchor and is honoured inside a
			    // selected card, a template or an anchor.
			    if(cardIndex != -1  || tpl != null || inAnchor) {
			
				String href = "";
				String method = "";
				String charset = "";
				int count = st.getAttributeCount();
				if(count > 0) {
				    for(int t=0;t<count;t++) {
					String p = st.getAttributeName(t);
					if("href".equals(p)) {

					    href = UrlUtil.resolve(baseUrl, st.getAttributeValue(t));


					} else if("method".equals(p)) {
					    method = st.getAttributeValue(t);
					} else if("accept-charset".equals(p)) {
					    charset = st.getAttributeValue(t);
					} else if("enctype".equals(p)) {
					    st.getAttributeValue(t);
					} else if("confirm".equals(p)) {
					    st.getAttributeValue(t);
					}
				    }

				    // Without accept-charset, the charset reported by the token stream is used.
				    if(charset == null || charset.length() == 0) {
					charset = st.getCharset();
				    } 
			
				    // The method is compared case-insensitively: "POST" or "post" gives 1,
				    // anything else, including no method, gives 0.
				    page.setRequest(Util.toBytes(href), (byte) ("post".equals(method.toLowerCase()) ? 1:0) , Util.toBytes(charset), currentAnchor);
			    
			
				}
			    }    
			} else if("br".equals(tag)) {
			
			
			
			    parseBreak();
			} else if("postfield".equals(tag)) {
			   if(cardIndex != -1 || tpl != null) {		
			       int count = st.getAttributeCount();
			       if(count > 0) {
				   String v = "";
				   String n = "";
				   for(int t=0;t<count;t++) {
				       String p = st.getAttributeName(t);
				       if("name".equals(p)) {
					   n = st.getAttributeValue(t);
				       } else if("value".equals(p)) {
					   v = st.getAttributeValue(t);
				       }
				   }			
				   // Variables in the value are expanded with mode 2 before the field is stored on
				   // the current action.
				   v = Navigator.substitute(v,2);
				   if(currentAnchor!=-1)
				    page.addHiddenField(Util.toBytes(n), null, Util.toBytes(v), currentAnchor);
			       }
			   }
			} else if("setvar".equals(tag)) {			
			    if(cardIndex != -1 || tpl != null || inDo) {	
			
				int count = st.getAttributeCount();
				if(count > 0) {
				    String v = "";
				    String n = "";
				    for(int t=0;t<count;t++) {
					String p = st.getAttributeName(t);
					if("name".equals(p)) {
					    n = st.getAttributeValue(t);
					} else if("value".equals(p)) {
					    v = st.getAttributeValue(t);
					}
				    }			
                    // An empty expansion keeps the raw value, so a value made only of unset
                    // variables stays literal.
                    String expanded = Navigator.substitute(v, 1);
				    if(Util.isNotEmpty(expanded)) {
					v = expanded;
                                    }

				    // Inside an onevent holding a refresh, the variable is set at once in the
				    // shared map; otherwise it is stored on the current action.
				    if(pendingEvent != null && pendingEvent.mode == 1) {
					BrowserPage.variables.put(n,v);
				    } else if(currentAnchor != -1) {
					page.addVariable(currentAnchor, Util.toBytes(n), Util.toBytes(v));
				    }

				}	
			    }
			} else if("onevent".equals(tag)) { //on enter backward // on enter forward
			    if(cardIndex != -1) {
				 String p = st.getAttribute("type");
				if( p != null && p.length()!= 0) {
				    // Each typed onevent opens a new "ext:" action and a pending event; closeTag
				    // binds the two.
				    currentAnchor = page.addAction(Util.toBytes("ext:"), 0, 0, null, null);
				    pendingEvent = new BrowserEvent(p);
				}
			    }
			} else if("img".equals(tag)) {
			    if(cardIndex != -1 ) {
				int count = st.getAttributeCount();
				if(count > 0) {
				    String s = "";
				    String alt = "";
				    for(int t=0;t<count;t++) {// get attr values
				
					String p = st.getAttributeName(t);
					if("src".equals(p)) {
					    s = UrlUtil.resolve(baseUrl, st.getAttributeValue(t));
					} 
					else if("width".equals(p)) {
					    Util.parseIntSafe(st.getAttributeValue(t));
					}
					else if("height".equals(p)) {
					    Util.parseIntSafe(st.getAttributeValue(t));
					}
					else if("alt".equals(p)) {
					    alt=st.getAttributeValue(t);
					}
				    }
				    // An image is added only when src resolves to a non-empty URL.
				    if( s!= null && s.length() != 0) { //notify page render
                        alt = Navigator.substitute(alt,1);
					// With imageMode 0 the image is not fetched; a fixed marker character, a
					// newline and any alt text go to Browser.statusText.
					if(Settings.imageMode == 0) {
					    Util.appendChar(Browser.statusText, '\u7f2c');	//define empty text
					    Util.appendNewline(Browser.statusText);
					    if(Util.isNotEmpty(alt)) {
						Util.appendString(Browser.statusText, alt);		//set alt text
					    }
					}
					// Inside an action the image becomes an image input of that action; otherwise
					// it joins the open link, or gets a link of its own with the reference "img".
					if(currentAnchor != 0) {
					    page.addImageInput(currentAnchor, new byte[1], null, Util.toBytes(s), Util.toBytes(alt), 0, 0, false); 	
					} else { //if link was processed lastAnchor contains the link
					    
					    if(lastAnchor != null) {
						page.addImage(Util.toBytes(s), Util.toBytes(alt), null);
					    } else {
						
						page.beginLink("img", null);
						page.addImage(Util.toBytes(s), Util.toBytes(alt), null);
						page.endLink();
					    }
					    
					}
					
				      
					// The fetch happens only when images are enabled; requestResource checks this
					// again.
					if(Settings.imageMode != 0) {
					    if(s != null && s.length() != 0) {					 
						requestResource(s,  1);
					    }
					}
					checkRepaint();	
				    }
				}
			    }
			} else if("input".equals(tag)) { 
				parseInput();  

			} else if("prev".equals(tag))  {
			    parsePrev();
			} else if("refresh".equals(tag)) {
			    if(cardIndex != -1 || tpl != null) { 			    
				// refresh only marks the enclosing onevent; its setvar siblings then write
				// variables directly.
				if(pendingEvent != null) {
				    pendingEvent.mode = 1;  
				}
			    }
			} else if("timer".equals(tag)) {
			    parseTimer();
			} else if("select".equals(tag))  {
			    parseSelect();
			} else if("option".equals(tag)) {
                parseOption();
            
			} else if("big".equals(tag) || "small".equals(tag))  {
			} else if("b".equals(tag) || "strong".equals(tag))  {
			    // Styles replace each other rather than combine: a b inside an i ends up bold
			    // only, and closing either one resets to plain.
			    fontType = Font.STYLE_BOLD;
			} else if("i".equals(tag) || "em".equals(tag)) {
			    fontType = Font.STYLE_ITALIC;
			} else if("u".equals(tag)) {
			    fontType = Font.STYLE_UNDERLINED;
			} else if("do".equals(tag)) {			
                    parseDo();
  			} else if("template".equals(tag)) {
			    // A fresh marker object shows that a template is open.
			    tpl = new Object();		   		    
			} else if("ucf".equals(tag)) {
			} else if("card".equals(tag)) {		
			    parseCard();                        //parse current card and events
			} else if("p".equals(tag)) {
			    parseP();                            //parse paragraph

			}

            
            
			// get next token
			if(st.isEmptyElement()) {
			    st.nextToken();              // if self-closing then get next token
			} else {
			    st.nextToken();
			    parseLoop();           // process the element children
			    
			}
	
			
			// Closing the selected card ends the whole parse: cardIndex goes back to -1 and
			// finished is set, so later cards are never read.
			if("card".equals(name)) {  
			    if(cardIndex != -1) {
				cardIndex = -1;
				finished = true;
				break;
			    } else {	    
				closeTag(name);
			    }
			} else {		
			    closeTag(name);
			}
		
			// The next token is read only when parsing continues, so a finished parse leaves the
			// stream where the card ended.
			if(!finished) {			
			    st.setMode(3);
			    st.nextToken();
			}
			
			    
			break;

		    case 3:

		    if(text != null && text.length() > 0) {
			handleText(text.toString());         //append text to the document
			text.setLength(0);
			    
            }
			stop = true;   
			break;

		// Other tokens matter only for their text: type 4, or type 6 with a tag name, is buffered
		// as content, type 9 is checked for UCAD, and the rest is dropped.
		default:
        
        String e;
		    if((e = st.getText()) != null) {
			if(e.length() > 0) {
			    if( (tokenType != 4) && (tokenType != 6 || st.getTagName() == null) ) { 
				if(tokenType == 9) {   //special processing for ucad authorisation
				    handleUcad(e);            
				}
			    } else {
				// buffer text content
				if(text == null) {
				    text = new StringBuffer();
				}
				text.append(e);                         //append text
			    }
			}
		    }

		    st.nextToken();                                  //obtain next token
		    break; 
		}	    
	    } catch( OutOfMemoryError e ) {

		// Running out of memory on one token is reported to the browser, and the loop goes on with
		// the same state.
		if( browser != null ) {
		    browser.onOutOfMemory();
		}
	    }


	} while(!stop && !finished);
	
    }

    /**
     * Commits what an element collected and undoes the state its open tag set: ends links, flushes
     * anchors, binds pending events, writes select results and options, and adds do buttons. It
     * runs after the element's children are parsed.
     */
    private void closeTag(final String name) {

	String tag = name;

	// In script mode every end tag just closes the current script entry.
	if(jsvar == 1) {
	    currentEntry = null;
	    return;
	} else if("a".equals(tag)) {
	    if(cardIndex == -1) {
	    } else {
		// Clearing lastAnchor stops later text and images from counting as link content.
		page.endLink();
		lastAnchor = null;
	    }
	    return;
	} else if("anchor".equals(tag)) {
	    if(cardIndex == -1 || !inAnchor) {
	    } else {
		// Pending anchor text becomes a button on the anchor's action before the action id is
		// dropped.
		flushAnchor();
        
		inAnchor = false;
		currentAnchor = 0;
	    }	    
	} else if("go".equals(tag)) {
	  } else if("onevent".equals(tag)) { //on enter backward // on enter forward
	      if(cardIndex == -1 || pendingEvent == null) {
	      } else {

	      // An onevent inside an option, where inOption is set by parseOption, is attached to that
	      // option instead of being registered as a card event. currentAnchor goes back to 0, as
	      // it was when the enclosing select was added.
	      if(inOption) {
		  pendingEvent.actionId = currentAnchor;
		  optionEvent = pendingEvent;  
		  currentAnchor = 0;
	      }
	      else if(currentAnchor != 0) {

		  // Otherwise the event takes the action opened at onevent and joins the card's event
		  // list; pendingEvent is cleared either way.
		  pendingEvent.actionId = currentAnchor;
		  currentAnchor = 0;


		  addEvent(pendingEvent);
	      } 
	      pendingEvent = null;  
	  }
	} else if("refresh".equals(tag)) {
	} else if("select".equals(tag)) {
	    
	    if(cardIndex == -1) {	
	    } else {
	
                
		// Select results go into BrowserPage.variables only when both key and value are non-empty,
		// iname first and then name.
		page.endSelect(currentAnchor);
		
		if(Util.isNotEmpty(selectIname) && Util.isNotEmpty(selectIvalue)) {
		    BrowserPage.variables.put(selectIname,selectIvalue);
		}
		if(Util.isNotEmpty(selectName) && Util.isNotEmpty(selectValue)) {
		    BrowserPage.variables.put(selectName,selectValue);
		}
		
		// All select state is cleared, so the next select starts with no options and optionIndex
		// 0.
		inOption = false;
		inSelect = false;
		optarray = null;
		selectName = null;
		selectValue = null;
	
		selectIname = null;
		selectIvalue = null;
		optionIndex = 0;
	    }
	  } else if("option".equals(tag)) {
	
        
	      if(cardIndex == -1) {
	      } else {
		
                if(optionText == null) optionText = "";


		// In a single select an option is selected when its value equals the select value;
		// otherwise it is selected when its 1-based position equals ivalue, and an empty select
		// value then takes this option's value. For example, with ivalue "2", the second option
		// sees one earlier entry in optarray, so o+1 is 2.
		boolean selected = false;
		if(inOption) {
		    int o = optarray.size();
		    if(multiple == false && (optionValue != null && optionValue.equals(selectValue)) ) {
			selected = true;
		    } else {
			if(Integer.toString(o+1).equals(selectIvalue)) {
			    selected  = true;

			    if(Util.isEmpty(selectValue))
				selectValue = optionValue;
			}	    
		    }
		    
		    Object[] items = { optionText, Util.toBytes(optionValue), optionOnpick, optionEvent };   //insert option to the items array
		    optarray.addElement(items);
		    inOption = false;
		}
		
		// The option is also added straight to the page's select box on the current action.
		page.addOption(currentAnchor, Util.toBytes(optionText) , Util.toBytes(optionValue) , Util.toBytes(optionOnpick), selected); //direct insert single select option
            
                optionText = null;
                optionValue = null;
		optionOnpick = null;
                optionEvent = null;
                
	      }

	  } else if("p".equals(tag)) {
	      // An aligned paragraph pops the block parseP opened, an unaligned one ends with a line
	      // break; alignment then returns to 0.
	      if(alignment > 0) {
		  page.popNode();
	      } else parseBreak();
	      
	      alignment = 0;
	} else if("big".equals(tag) || "small".equals(tag))  {
	    
	  } else if("b".equals(tag) || "strong".equals(tag))  {
	      fontType = Font.STYLE_PLAIN;
	} else if("i".equals(tag) || "em".equals(tag)) {
	    fontType = Font.STYLE_PLAIN;
        } else if("prev".equals(tag)) {

        } else if("u".equals(tag)) {
	    fontType = Font.STYLE_PLAIN;
	} else if("do".equals(tag)) {
	    // A do that had attributes becomes a button labelled doLabel on its action; the action id
	    // is dropped afterwards.
	    if(cardIndex != -1 || tpl != null) {	
		if(inDo == true) {
		    byte fontOption = Util.getFontOption(fontType, fontSize); 
		    page.addButton(currentAnchor, "wml:do", doLabel, fontOption, false);
		}
		inDo = false;
		currentAnchor = 0;
	    }
	} else if("template".equals(tag)) {
	    // Ending a template adds a line break and clears the template marker.
	    page.addLineBreak();
	    tpl = null;		   		    
	  } else if("card".equals(tag)) {
	      
	      
	  } else if("hr".equals(tag)) {
	      page.addLineBreak();
	  }

	 

    }
    
    
       
    
    /**
     * Routes flushed text: to Labels.evaluate in script mode, into optionText inside a select,
     * into anchorText inside an anchor, and otherwise into the page with the current style. Text
     * outside the selected card is dropped. Each chunk replaces the previous one, so an option or
     * anchor keeps only its last text chunk.
     */
    private void handleText(String text) {

	//process embedded javascript
	if(jsvar == 1 && currentEntry != null && eh != null) {
	    
	    Labels.evaluate(currentEntry.toLowerCase(), text, eh);
	    return;
	}
	
	if(cardIndex == -1) return;
	if(text != null && text.length() !=0) {		
            text = Navigator.substitute(text, 1);
	    if(inSelect == true) {
		optionText = text;
	    } else if(inAnchor) {
		anchorText = text;
	    } else {
		byte fontOption = Util.getFontOption(fontType, fontSize); 
		// The style tag pair goes in before the text it applies to.
		page.addTagPair(1, fontOption);
		
		page.appendText(text.toCharArray());
		
		int ct = 0;
		 
		if(lastAnchor != null  && Util.isNumeric(text) ) {
		    // For links reading "5", "2" and then "7", lowestValue goes from 999 to 5 to 2 and
		    // stays at 2, so the link showing 2 is kept.
		    ct = Util.parseIntSafe(text);
		    
		    // The smallest numeric link text seen so far, starting from 999, becomes the refresh
		    // target. Numbers above the current lowestValue are ignored, and equal values replace
		    // the earlier link.
		    if(ct <= lowestValue) {
			lowestValue = ct;
			if(rl != null) {
			    rl.refreshLink = lastAnchor;
			    rl.refreshNode = page.currentNode;
			}
		    }
		}
		
		
		checkRepaint();
	    }	    	   
	}
    }
    
     /**
      * Handles text of the form UCAD[key=value;...] only when a UCAD id is set and the request
      * budget is not used up. It reads the v and ad keys case-insensitively, and only when v is
      * "1" it sends "v;ad" as a UCAD request and blocks this thread in wait().
      */
     private void handleUcad(final String text) {
        if (!text.startsWith("UCAD[") || !Util.isNotEmpty(Config.ucadId) || ucadCount++ >= Config.maxUcadRequests) return;
        // At least one character must sit between the five-character prefix and the final
        // character.
        if(text.length() < 7) return;
        // Strips the prefix and the last character; "UCAD[v=1;ad=x]" gives "v=1;ad=x".
        String uvalue = text.substring(5, text.length()-1).trim();
        int found = 0;
        String ucadv = null;
        String ucada = null;
        try {

            String[] s = Util.split(uvalue, ";");
            for (int c= 0;c<s.length; c++) {
                int ind = s[c].indexOf('=');
                if("v".equals(s[c].substring(0, ind).toLowerCase()))
                    ucadv = s[c].substring(ind+1, s[c].length());
                if("ad".equals(s[c].substring(0, ind).toLowerCase()))
                    ucada = s[c].substring(ind+1, s[c].length());
            }
            
            // Only v equal to "1" triggers a request; a part without "=" throws, which leaves
            // found at 0.
            if("1".equals(ucadv)) found = 1;
            
        } catch (Exception e)  {

        }

        if (found != 0) {
            String ucadRequest = ucadv + ";" + ucada;
            try {
                // wait() needs the lock on this handler; requestResource makes this handler the
                // loader's listener if none is set.
                synchronized (this) {
                    requestResource(ucadRequest, 3);      // mode 3 selects the ucad request
                    wait();
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Turns ontimer, onenterforward and onenterbackward attributes into actions with events, and
     * selects the card for rendering when its id matches targetCard.
     */
    private void parseCard() {
	int count = st.getAttributeCount();
	String cardId = null;
	String title = null;
	BrowserEvent[] event = new BrowserEvent[3];
	if(count > 0) {

	    for(int t=0;t<count;t++) {
		String p = st.getAttributeName(t);
		if("ontimer".equals(p)) {
		    event[0] = new BrowserEvent("ontimer");
		    String av = UrlUtil.resolve(baseUrl, st.getAttributeValue(t));
		    int id = page.addAction(Util.toBytes(av), 0, 0, Util.toBytes(st.getCharset()), null);
		    event[0].actionId = id;
		}
		     else if("onenterforward".equals(p)) {
		    event[1] = new BrowserEvent("onenterforward");
		    String av = UrlUtil.resolve(baseUrl, st.getAttributeValue(t));
		    int id = page.addAction(Util.toBytes(av), 0, -1, Util.toBytes(st.getCharset()), null);
		    event[1].actionId = id;
		     }
                 else if("onenterbackward".equals(p)) {
		     event[2] = new BrowserEvent("onenterbackward");
		     String av = UrlUtil.resolve(baseUrl, st.getAttributeValue(t));
		     int id = page.addAction(Util.toBytes(av), 0, -1, Util.toBytes(st.getCharset()), null);
		     event[2].actionId = id;
		     } 
		     else if("id".equals(p)) {
		     cardId = st.getAttributeValue(t);
		 } else if("title".equals(p)) {
		    title = st.getAttributeValue(t);
	
		}
	    }
	} 

	// Only the card whose id equals targetCard is rendered, or the first card reached when
	// targetCard is null. All card-scoped tags check cardIndex != -1 before writing to the page.
	if(targetCard == null || targetCard.equals(cardId)) {
	    cardIndex = 1;
	}

	// The title is set for every card reached, including cards that are skipped.
	page.setTitle(title); 

	// push events to page stream	
	for(int c=0;c<event.length;c++) {
	    BrowserEvent e;
	    if((e = event[c]) != null) {
		addEvent(e);
	    }
	    event[ c] = null;
	}

    }
    
    
    /**
     * Opens a select: stores its name, value, iname and ivalue with variables expanded, starts a
     * new option list, records the name in entries and the iname in optionnames, and adds the
     * select box to the current action.
     */
    private void parseSelect() {
	if(cardIndex == -1) return;
	int count = st.getAttributeCount();
	inSelect = true;
	String v= "";
	String n = "";
	String iname = "";
	String ivalue = "";
	boolean m = false;
	for(int t=0;t<count;t++) {
	    String p = st.getAttributeName(t);
	    if("name".equals(p))   {
		n = st.getAttributeValue(t);
	    } else if("value".equals(p)) {
		v = st.getAttributeValue(t);
	    }
	    else if("iname".equals(p))  {
		iname = st.getAttributeValue(t);
	    } else if("ivalue".equals(p)) {
		ivalue = st.getAttributeValue(t);
	    } 
	    else if("multiple".equals(p)) {
		String a = st.getAttributeValue(t);
		// multiple is true only for the value "true", in any letter case.
		if(a != null && "true".equals(a.toLowerCase())) {
		    m = true;
		}
	    }
	}

	v=Navigator.substitute(v, 1);
	ivalue=Navigator.substitute(ivalue, 1);
	
	String name = "";
	
	// n and iname start as "" and are only replaced by attribute values, so the iname fallback applies
	// only if the tokenizer returns null for a present name attribute.
	if(n != null) {
	    name = n;
	} else if(iname != null) {
	    name = iname;
	}
	
	selectName = name;
	selectValue = v;
	selectIname = iname;
	selectIvalue = ivalue;
	multiple = m;
	

	
	
	if(optarray != null) {
	    optarray.removeAllElements();
	    optarray = null;
	}
	
	optarray = new Vector();

	// The select is recorded in entries with an empty value.
	putInput(name, "");

	//updated in case of unresolved select
	if(iname != null && iname.length() > 0 ) {
	    ivalue = (ivalue != null && ivalue.length() != 0) ? ivalue : "";
	    String ikey = iname;
	    String value = ivalue;
	    if(cardIndex != -1) {
		if(optionnames == null) {
		    optionnames = new Hashtable();
		}
		optionnames.put(ikey, value);
	    }
	}

	
	//draw select
	byte fontOption = 0;
	fontOption = Util.getFontOption(fontType, fontSize);
	
	page.addSelectBox(currentAnchor, selectName , fontOption, multiple); 
	
		    
		
    }
    
    /**
     * Records the value and resolved onpick URL of an option inside a select; its text comes later
     * through handleText, and closeTag commits the option.
     */
    private void parseOption() {
	 if(cardIndex == -1) return;
	    int count = st.getAttributeCount();
	    String value = "";
	    String onpick = "";
	    for(int t=0;t<count;t++) {
		String p = st.getAttributeName(t);
		if("onpick".equals(p)) {
		    onpick = UrlUtil.resolve(baseUrl, st.getAttributeValue(t));						
		}
		else if("value".equals(p))
		    value = st.getAttributeValue(t);		       
	    }

	    // Valueless options are numbered by optionIndex: in options a, (none), b, (none), the
	    // unnamed ones get "1" and "2".
	    if(Util.isEmpty(value)) {
		optionIndex++;
		value = String.valueOf(optionIndex);
	    }

	    value = Navigator.substitute( value, 1);
	
	    if(inSelect) {
		inOption= true;
		optionValue = value;
		optionOnpick = onpick;		
	    }

    }
    

    
   
    /**
     * Adds a text input on the current action; maxlength defaults to 8192.
     */
    private void parseInput() {

	if(cardIndex == -1) return;
	int count = st.getAttributeCount();
	if(count > 0) {
	    String v= "";
	    String n = "";
	    String type = "";
    
	    boolean ro = false;
	    int maxlength = 8192;
	    int cstype = 0;
	    for(int t=0;t<count;t++) {
		String p = st.getAttributeName(t);
		if("name".equals(p)) {
		    n = st.getAttributeValue(t);
	       
		} else if("value".equals(p)) {
		    v = st.getAttributeValue(t);
		} else if("type".equals(p)) {
                    type = st.getAttributeValue(t);
                }
                else if("disabled".equals(p)) {
		    if(st.getAttributeValue(t).equals("true")) {
			ro = true;
		    }
		}

		else if("maxlength".equals(p)) {
		    
		    maxlength = Util.parseIntSafe(st.getAttributeValue(t));

		}
		else if("format".equals(p)) {                    
		    String fp = st.getAttributeValue(t);

		    // A format containing 'N' sets cstype 2, except on platform 3; type "password" later
		    // sets cstype 3 regardless of format.
		    if((Util.platform != 3) && (Util.isNotEmpty(fp) && fp.indexOf('N')!=-1))
                                cstype = 2;
		}
	    }
    
	    // An empty value after expansion falls back to the stored variable of the same name,
	    // passed through Util.nonNull.
	    if(Util.isEmpty(v = Navigator.substitute(v, 1))) {
		v = Util.nonNull((String)BrowserPage.variables.get(n));
            }

	    if("password".equals(type))
		cstype = 3;

	    byte fontOption = 0;
	    fontOption = Util.getFontOption(fontType, fontSize);
	 

	    page.addTextInput(currentAnchor, n , null, v, fontOption, 1, maxlength, -1, 1, cstype, ro);
	    
	    // The input's name and final value are recorded in entries.
	    putInput(n,v);  
	}
    }
    
    private void parseBreak() {
	if(cardIndex == -1) return;

	// Pending anchor text is flushed before the line break, so its button stays on the line it
	// belongs to.
	if(currentAnchor != -1) { flushAnchor(); }
	page.newLine();
    }
    
    /**
     * Does nothing outside an anchor or when there is no text; anchorText is cleared after use, so
     * a second call adds no second button.
     */
    private void flushAnchor() {
	if(!inAnchor) return;
	if(Util.isNotEmpty(anchorText) ) { 
	    byte fontOption = Util.getFontOption(fontType, fontSize); 
	    page.addButton(currentAnchor, "wml:anchor", anchorText, fontOption, false);
	    anchorText = null;
	}
    }
    
    /**
     * Opens an action for a do with attributes; the label falls back to the type, so type "accept"
     * with no label is labelled "accept".
     */
    private void parseDo() {
	if(cardIndex == -1 && tpl == null) return;
	int count = st.getAttributeCount();
	if(count > 0) {
	    String t = "";
	    String l = null;

	    for(int x=0;x<count;x++) {
		String p = st.getAttributeName(x);			
		if("type".equals(p)) {
		    t = st.getAttributeValue(x);
		} else if("label".equals(p)) {
		    l = st.getAttributeValue(x);
		}
	    }
            
	    inDo = true;
	    doLabel = (l == null) ? t : l;
	    String historyCommand = "ext:";
            
	    // Only type "refresh" gets a dedicated command, whatever the label. Any other do becomes
	    // a plain "ext:" action.
	    if("refresh".equals(t))
              historyCommand = "ext:refresh";

	    currentAnchor = page.addAction(Util.toBytes(historyCommand),0,0,null,null);
	} 
    }
    
    /**
     * Uses the last loaded URL as the back target unless it is missing or an "ext:" URL, in which
     * case "ext:back" is used. The back action is attached only inside an onevent, anchor or do.
     */
    private void parsePrev() {
	if(cardIndex == -1 && tpl == null) return;
	String backref = null;
	if(rl != null && 
	   rl.lastRequest != null && 
	   rl.lastRequest.url != null && 
	   !rl.lastRequest.url.startsWith("ext:")) {
	    
	    backref = rl.lastRequest.url;
	}	
	backref = (Util.isNotEmpty(backref)) ? backref : "ext:back";
	if(pendingEvent != null || inAnchor || inDo) {
        page.addBackAction(Util.toBytes(backref),0,null, currentAnchor);
	
	}
    }
    
    private void parseTimer() {
	if(cardIndex == -1 ) return;
	String value = st.getAttribute("value");
	if(value != null && value.length() != 0) {
	    try {
		// A value of "100" gives a delay of 10; a non-numeric value leaves delay unchanged.
		delay = Long.parseLong(value)/10;
	    } catch (NumberFormatException e) {
		
	    }
	}
    }
    
    /**
     * Keeps events only while a card is selected, creating the list on first use.
     */
    private void addEvent(final BrowserEvent event) {
	if(cardIndex == -1) return;
	if(events == null) {			
	    events = new Vector();
	}
	events.addElement(event);	
    }
    
    /**
     * Keeps entries only while a card is selected, creating the table on first use; a repeated
     * name keeps the last value.
     */
    private void putInput(final String name, final String value) {
	if(cardIndex == -1) return;
	    if(entries == null) {
		entries = new Hashtable();
	    }
	entries.put(name, value);
    }
 
    /**
     * Closes the token stream and drops the references to page state, loaders and browser. wbuf
     * and rl are left null, so parsing again needs a new handler.
     */
    public final void reset() {
	if(st != null) st.close();
	wbuf = null;
	if(entries != null) entries.clear();
	entries = null;
	if(optionnames != null) optionnames.clear();
	optionnames = null;
	events = null;
	pendingEvent = null;
	browser = null;
	tpl = null;
	selectValue = null;	
	selectName = null;
	selectIvalue = null;
	selectIname = null;
	optionValue = null;
	optionText = null;
	optionOnpick = null;
	rl = null;
	targetCard = null;
	doLabel = null;
	baseUrl = null;
	anchorText = null;
	eh = null;
	currentEntry = null;
        lastAnchor = null;
    }

    private void checkRepaint() {
	if(rl != null && rl.isCancelled()) return;
	// Repaint on the first paint once the page has any height, then at most once every 16 updates
	// and only if more than 500 ms have passed since the last paint. For example, when updateCount
	// reaches 32, (32 & 0xf) == 0, so the time check runs.
	if((firstPaint && page.pageHeight > 0) || (((++updateCount) & 0xf)==0 && System.currentTimeMillis() - Browser.lastPaintTime > 500L)) {
	    if(firstPaint) firstPaint = false;
	    // firstPaint is cleared here, so the height-based path fires only once.
	    browser.dirtyFlags |= 0x1e; 
	}
    }

    /**
     * align "center" gives 2 and "right" gives 1; any other value leaves alignment as it was.
     * Aligned paragraphs open a block that closeTag pops, others just break the line.
     */
    private void parseP() {

	int count = st.getAttributeCount();
	String v= "";
	for(int t=0;t<count;t++) {
	    String p = st.getAttributeName(t);
	    v = st.getAttributeValue(t);
	    if("align".equals(p)) {			    
		if("center".equals(v)) {
		    alignment = 2;
		} else if("right".equals(v)) {
		    alignment = 1;
		}
	    }
	}
	if(alignment > 0) {
	    page.addTagPair(8, alignment);
	    page.beginBlock();
	} else { 
	    parseBreak();
	}
    }
    
    private void requestResource(String v, int kind) {
	if(Util.isEmpty(v)) { return; }
	if(kind==1) {
	    //check for images allowed
	    if(Settings.imageMode == 0) { return; }
	}
	
	if(loaderThread == null) {
	    loaderThread = new ResourceLoader(page);
	    loaderThread.start();
	}
	
	// CSS and UCAD requests report back to this handler
	if(kind==2 | kind == 3) {
	    if(loaderThread.listener == null) {
		loaderThread.listener = this;
	    }
	}
	
	switch(kind) {
	case 1:                     // image request
	    rl.imageLoader = loaderThread;
	    break;
	case 2:
	    v = new StringBuffer().append("ext:css:").append(v).toString();
	    break;
	case 3:
	    v = new StringBuffer().append("ucad://").append(v).toString();
	    break;
	default:
	    break;
	}
	
	loaderThread.load(v, (kind==2 | kind == 3));
	
    }

    /**
     * Throws any Throwable unwrapped: T is inferred as RuntimeException at the call site, so no
     * throws clause is needed for checked types, and the return type lets callers write throw
     * rethrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	throw (T) thrown;
    }

}
