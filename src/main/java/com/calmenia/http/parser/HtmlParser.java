/*
 * Turns HTML content into an ordered series of page items for the adapter. Text, links and line
 * breaks merge into one pending text item in mCurrentDataItem, while images and embedded videos
 * become their own items and audio is handed to the adapter separately. parseHtml walks the
 * top-level nodes and descends through html, body, p and span, with parseChildNode dispatching
 * each leaf. checkTextNode emits the pending text before every image or video and at paragraph,
 * body and content ends, so the adapter receives items in document order. Only the adapter
 * constructor sets mAdapter, which every emitting path uses.
 */
package com.calmenia.http.parser;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.calmenia.IKnowApiV4;
import com.calmenia.ui.model.IKPageAdapter;
import com.calmenia.util.SpannableUtil;
import com.calmenia.util.StringUtil;
import com.calmenia.util.enums.IKTagEnum;
import com.calmenia.xml.IKValuePageData;

import java.net.URL;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.nodes.TextNode;
import org.htmlparser.tags.BodyTag;
import org.htmlparser.tags.Html;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.ParagraphTag;
import org.htmlparser.tags.Span;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class HtmlParser {
    private final String TAG = "HtmlParser";
    
    /**
     * clearText drops any text node equal to this, ignoring case, so it never reaches a text item.
     */
    private final String AUDIO_TEXT = "对不起,您的浏览器不支持播放音频";
    
    /**
     * Rebuilt on every parseHtml call from a new Lexer over the given content.
     */
    private Parser              mHtmlParser;
    private IKPageAdapter       mAdapter;
    /**
     * Pending text item whose "text" entry is a Spannable that grows as text, links and breaks
     * arrive; null when nothing is pending.
     */
    private IKValuePageData.IKValuePageData_Item mCurrentDataItem;
    
    /**
     * Ignores its argument and sets no fields.
     */
    public HtmlParser(URL url) {
    }
    
    public HtmlParser(IKPageAdapter adapter) {
        mAdapter = adapter;
    }

    public void parseHtml(String content) throws ParserException {
        Lexer lexer = new Lexer(content);
        
        
        mHtmlParser = new Parser(lexer);
        
        // A null filter keeps every top-level node.
        NodeList nodes = mHtmlParser.parse(null);
        for (int i = 0; i < nodes.size(); ++i) {
            Node node = nodes.elementAt(i);
            
            if (node instanceof Html) {
                Html htmlNode = (Html)node;
                parseHtmlNode(htmlNode);
            }
            else if (node instanceof ParagraphTag) {
                parsePTag((ParagraphTag)node);
            }
            else {
                parseChildNode(node);
            }
        }
        
        // Flushes text still pending when the content ends.
        checkTextNode();
    }
    
    // parse html
    private void parseHtmlNode(Html node) {
        // A tag with no children returns null here, so the check avoids iterating nothing.
        if (node.getChildren() != null) {
            for (int j = 0; j < node.getChildCount(); ++j) {
                Node childeNode = node.getChild(j);
                
                if (childeNode instanceof BodyTag) {
                    parseBodyNode(childeNode);
                    
                    // Ends text left over from the body so it does not merge with whatever follows
                    // the body.
                    checkTextNode();
                }
                else if (childeNode instanceof ParagraphTag) {
                    parsePTag((ParagraphTag)childeNode);
                }
                else {
                    parseChildNode(childeNode);
                }
            }
        }
    }
    
    // parse body
    private void parseBodyNode(Node node) {
        if (node.getChildren() != null) {
            // Only p tags and the leaf kinds known to parseChildNode yield output; any other tag
            // is skipped along with everything inside it.
            for (int i = 0; i < node.getChildren().size(); ++i) {
                Node childeNode = node.getChildren().elementAt(i);
                
                if (childeNode instanceof ParagraphTag) {
                    parsePTag((ParagraphTag)childeNode);
                }
                else {
                    parseChildNode(childeNode);
                }
            }
        }
    }
    
    // parse p tag
    private void parsePTag(ParagraphTag pTag) {
        if (pTag.getChildren() != null) {
            for (int i = 0; i < pTag.getChildren().size(); ++i) {
                Node node = pTag.getChild(i);
                parseChildNode(node);
            }
        }
        
        // Each paragraph ends its own text item, so two paragraphs never share one item.
        checkTextNode();
    }
    
    /**
     * ImageTag, LinkTag and Span are themselves TagNodes, so they must be tested before the
     * generic TagNode branch. Of the remaining tags, only audio, video and br are handled by name;
     * any other tag yields nothing.
     */
    private void parseChildNode(Node node) {
        
        if (node instanceof ImageTag) {
            parseImageTag((ImageTag)node);
        }
        else if (node instanceof LinkTag) {
            parseLinkTag((LinkTag)node);
        }
        else if (node instanceof Span) {
            parseSpanTag((Span)node);
        }
        else if (node instanceof TextNode) {
            addText((TextNode)node);
        }
        else if (node instanceof TagNode) {
            TagNode tagNode = (TagNode)node;
            
            if (tagNode.getTagName().equalsIgnoreCase("audio")) {
                parseAudioTag(tagNode);
            }
            else if (tagNode.getTagName().equalsIgnoreCase("video")) {
                parseVedioTag(tagNode);
            }
            else if (tagNode.getTagName().equalsIgnoreCase("br")) {
                parseBrTag(tagNode);
            }
        }
    }
    
    // image
    private void parseImageTag(ImageTag imageTag) {
        IKValuePageData.IKValuePageData_Item dataItem = new IKValuePageData.IKValuePageData_Item();
        dataItem.type = IKTagEnum.IMAGE;
        
        String src = imageTag.getAttribute("src");
        // An image with no source has nothing to show.
        if (src == null) {
            return;
        }
        if (src.indexOf("http://") == -1) {
            src = IKnowApiV4.getResizeContentImageUrl(src);
        }
        
        dataItem.data.put("src", src);
        // Height and width are stored as given, and are null when the attribute is absent.
        dataItem.data.put("height", imageTag.getAttribute("height"));
        dataItem.data.put("width", imageTag.getAttribute("width"));
        
        // Ends the pending text item first, so text before the image stays before it and text
        // after it becomes a new item.
        checkTextNode();
        mAdapter.addHtmlNode(dataItem);
    }
    
    // text
    private void addText(TextNode node) {
        // clearText returns null for the excluded audio text, which the emptiness check below then
        // skips.
        String htmlText = clearText(node.getText());
        
        // get html text
        if (!StringUtil.isEmpty(htmlText)) {
            Spannable text = new SpannableStringBuilder(htmlText);
            
            // Appends to the pending item by merging spannables and replacing the "text" entry;
            // otherwise this text starts a new pending item.
            if (mCurrentDataItem != null) {
                Spannable oldSpannable = (Spannable)mCurrentDataItem.data.get("text");
                Spannable newSpannable = SpannableUtil.mergeSpanna(oldSpannable, text);
                mCurrentDataItem.data.remove("text");
                mCurrentDataItem.data.put("text", newSpannable);
            }
            else {
                mCurrentDataItem = new IKValuePageData.IKValuePageData_Item();
                mCurrentDataItem.type = IKTagEnum.TEXT;
                mCurrentDataItem.data.put("text", text);
            }
        }
    }
    
    private String clearText(String text) {
        String s;
        
        if (text != null && text.equalsIgnoreCase(AUDIO_TEXT)) {
            s = null;
        }
        else {
            // Newlines are removed before conversion, so source line wrapping never becomes a
            // break; visible breaks come only from br tags.
            String formatText = text.replace("\n", "");
            s = StringUtil.formatHtmlToText(formatText);
        }
        
        return s;
    }
    
    // hyper link
    private void parseLinkTag(LinkTag aTag) {
        // href may be null when the link has none; it is passed on unchanged.
        String url = aTag.getAttribute("href");
        String text = aTag.getText();
        
        // The first child's text replaces the tag's own text; later children are ignored. For
        // example, <a href="u">Hi <b>there</b></a> gives the link text "Hi ".
        if (aTag.getChildCount() != 0) {
            text = aTag.getChildren().elementAt(0).getText();
        }
        
        Spannable hyperLink = SpannableUtil.getHyperLink(url, text);
        
        // A link does not end the pending text; it joins it, so surrounding words and the link
        // form one item.
        if (mCurrentDataItem == null) {
            mCurrentDataItem = new IKValuePageData.IKValuePageData_Item();
            mCurrentDataItem.type = IKTagEnum.TEXT;
            mCurrentDataItem.data.put("text", hyperLink);
        }
        else {
            Spannable oldSpannable = (Spannable)mCurrentDataItem.data.get("text");
            
            Spannable newSpannable = SpannableUtil.mergeSpanna(oldSpannable, hyperLink);
            mCurrentDataItem.data.remove("text");
            mCurrentDataItem.data.put("text", newSpannable);
        }
    }
    
    // br
    private void parseBrTag(TagNode node) {
        // Only the opening form adds a newline; a </br> end tag adds nothing.
        if (!node.isEndTag()) {
            Spannable br = new SpannableStringBuilder("\n");
            
            if (mCurrentDataItem != null) {
                Spannable oldSpannable = (Spannable)mCurrentDataItem.data.get("text");
                Spannable newSpannable = SpannableUtil.mergeSpanna(oldSpannable, br);
                mCurrentDataItem.data.remove("text");
                mCurrentDataItem.data.put("text", newSpannable);
            }
            else {
                
                mCurrentDataItem = new IKValuePageData.IKValuePageData_Item();
                mCurrentDataItem.type = IKTagEnum.TEXT;
                mCurrentDataItem.data.put("text", br);
            }
        }
    }
    
    // span
    private void parseSpanTag(Span spTag) {
        // Span children are parsed in place, so text inside a span merges with the text around it.
        if (spTag.getChildren() != null) {
            for (int i = 0; i < spTag.getChildren().size(); ++i) {
                parseChildNode(spTag.getChildren().elementAt(i));
            }
        }
    }
    
    // audio
    private void parseAudioTag(TagNode node) {
        if (!node.isEndTag()) {
            IKValuePageData.IKValuePageData_Item dataItem = new IKValuePageData.IKValuePageData_Item();
            dataItem.type = IKTagEnum.AUDIO;
            
            String src = node.getAttribute("src");
            
            // With no src of its own, the audio tag takes src from its immediate next sibling,
            // such as a following source tag. If that sibling is a text node, for example
            // whitespace, src stays null and null is stored.
            if (src == null) {
                Node nextNode = node.getNextSibling();
                
                if (nextNode != null && nextNode instanceof TagNode) {
                    src = ((TagNode)nextNode).getAttribute("src");
                }
            }
            
            dataItem.data.put("src", src);
            
            mAdapter.setAudioDataItem( dataItem);
            
            // Ends the pending text here, so text after the audio tag starts a new item.
            checkTextNode();
        }
    }
    
    // video
    private void parseVedioTag(TagNode node) {
        if (!node.isEndTag()) {
            // The video tag itself carries nothing used here; the item is built only when the very
            // next sibling is an embed tag, and that tag's full HTML is stored under "flash".
            // Otherwise no item is emitted.
            Node childNode = node.getNextSibling();
            
            if (childNode != null) {
                TagNode embedNode = null;
                
                if (childNode instanceof TagNode) {
                    embedNode = (TagNode)childNode;
                    
                    if (embedNode.getTagName().equalsIgnoreCase("embed")) {
                        IKValuePageData.IKValuePageData_Item dataItem = new IKValuePageData.IKValuePageData_Item();
                        dataItem.type = IKTagEnum.VIDEO;
                        
                        dataItem.data.put("flash", embedNode.toHtml());
                        
                        checkTextNode();
                        mAdapter.addHtmlNode(dataItem);
                    }
                }
            }
        }
    }
    
    /**
     * Does nothing when no text is pending, so it is safe to call at every boundary. Otherwise it
     * hands the adapter a clone, then clears the pending item's map and drops the reference. If
     * cloning throws, the stack trace is printed, nothing is added, and the pending text is still
     * cleared.
     */
    private void checkTextNode() {
        if (mCurrentDataItem != null) {
            try {
                mAdapter.addHtmlNode(mCurrentDataItem.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            mCurrentDataItem.data.clear();
            mCurrentDataItem = null;
        }
    }

}
