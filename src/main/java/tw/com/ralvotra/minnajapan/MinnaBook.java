/*
 * Keeps one process-wide book built on the shared SydWrapper. Opening a book file turns its
 * chapter names into ChapterInfo records, each holding an index, a type taken from a name prefix,
 * extra chapter data and study-goal titles. The search walks those records and, for each chapter,
 * the study goals, conversations and short talks that SydWrapper finds in its tree, matching text
 * case-insensitively. mIsOpen links the two: search returns null until an open succeeds, and again
 * after closeSydFile or a failed open.
 */
package tw.com.ralvotra.minnajapan;

import java.util.ArrayList;

import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SyItem;
import tw.com.ralvotra.utility.SyTreeNode;
import tw.com.ralvotra.utility.SydWrapper;

public class MinnaBook {
    private boolean mIsOpen = false;
    private ArrayList<ChapterInfo> mArrayOfChapterInfo = new ArrayList<>();

    /**
     * Created eagerly in the static block, so getSharedInstance never returns null.
     */
    private static MinnaBook _sharedInstance;

    static {
        _sharedInstance = new MinnaBook();
    }

    public static MinnaBook getSharedInstance() {
        return _sharedInstance;
    }

    /**
     * When the file does not exist, the && stops before SydWrapper is asked to open it. The
     * chapter list is rebuilt only on success; on failure the previous list is kept but search is
     * disabled.
     */
    public boolean openSydFile(String sydFilename) {
        boolean bRet = false;
        SydWrapper sharedSydWrapper = SydWrapper.getSharedInstance();
        if (FileUtility.isFileExist(sydFilename) && sharedSydWrapper.openSydFile(sydFilename) == true) {
            ArrayList<String> arrayOfChapters = sharedSydWrapper.getArrayOfChapterNames();
            mArrayOfChapterInfo.clear();
            for (int k = 0; k < arrayOfChapters.size(); k++) {
                String theChapterName = arrayOfChapters.get(k);
                ChapterInfo oneChapterInfo = new ChapterInfo();
                // chapterIndex is the position in SydWrapper's chapter-name list, and search later
                // uses it to find the chapter node again.
                oneChapterInfo.chapterIndex = k;
                oneChapterInfo.chapterType = 0;
                // chapter names may carry a test-type prefix that is stripped here
                int pos = theChapterName.indexOf("<test1>");
                // The prefix counts only at position 0. "<test1>Review" gives type 1 and the name
                // "Review", while "Lesson <test1>" keeps type 0 and its full name.
                if (pos == 0) {
                    oneChapterInfo.chapterType = 1;
                    theChapterName = theChapterName.substring("<test1>".length());
                } else if ((theChapterName.indexOf("<test2>")) == 0) {
                    oneChapterInfo.chapterType = 2;
                    theChapterName = theChapterName.substring("<test2>".length());
                }
                oneChapterInfo.chapterName = theChapterName;
                oneChapterInfo.chapterTInfo = sharedSydWrapper.getChapterInfoData(k);

                // The lookup uses the name with its prefix removed. When no node is found,
                // arrayOfStudyGoals is left unset, and search skips study goals for that chapter.
                SyTreeNode<SyItem> chapterNode = sharedSydWrapper.findChapterNode(oneChapterInfo.chapterName);
                if (chapterNode != null) {
                    oneChapterInfo.arrayOfStudyGoals = sharedSydWrapper.getArrayOfStudyGoals(chapterNode);
                }

                mArrayOfChapterInfo.add(oneChapterInfo);
            }
            bRet = true;
        }
        mIsOpen = bRet;

        return bRet;
    }

    /**
     * Clears mIsOpen but keeps the chapter list, which getArrayOfChapterInfo still returns.
     */
    public void closeSydFile() {
        SydWrapper sharedSydWrapper = SydWrapper.getSharedInstance();
        sharedSydWrapper.closeSydFile();
        mIsOpen = false;
    }

    /**
     * Returns the live list, not a copy, so callers see it cleared and refilled on the next
     * successful open.
     */
    public ArrayList<ChapterInfo> getArrayOfChapterInfo() {
        return mArrayOfChapterInfo;
    }

    /**
     * Each item is added at most once: a title match wins, and otherwise its topic text with tags
     * stripped is checked. Results use type 0 for study goals, 1 for conversations and 2 for short
     * talks, with itemIndex being the item's position in its list. An empty search text matches
     * every item, because every string contains "".
     */
    public ArrayList<BookmarkInfo> getArrayOfSearchData(String searchText) {
        ArrayList<BookmarkInfo> arrayOfResults = null;
        if (mIsOpen == false) {
            return arrayOfResults;
        }

        String lowerSearchText = searchText.toLowerCase();
        arrayOfResults = new ArrayList<>();

        SydWrapper sharedSydWrapper = SydWrapper.getSharedInstance();
        for (ChapterInfo chapterInfo : mArrayOfChapterInfo) {
            // The chapter node is found by its stored index and then serves as the parent for the
            // study-goal, conversation and short-talk lookups below.
            SyTreeNode<SyItem> chapterNode = sharedSydWrapper.findChapterNodeWithIndex(chapterInfo.chapterIndex);
            if (null != chapterInfo.arrayOfStudyGoals && chapterInfo.arrayOfStudyGoals.size() > 0) {
                for (int nStudyGoal = 0; nStudyGoal < chapterInfo.arrayOfStudyGoals.size(); ++nStudyGoal) {
                    String studyGoal = chapterInfo.arrayOfStudyGoals.get(nStudyGoal);
                    SyTreeNode<SyItem> studyGoalLeaf = sharedSydWrapper.findStudyGoal(studyGoal, chapterNode);
                    if (studyGoal.toLowerCase().contains(lowerSearchText) == true) {
                        BookmarkInfo bookmarkInfo = new BookmarkInfo();
                        bookmarkInfo.bookmarkType = 0;
                        bookmarkInfo.chapterIndex = chapterInfo.chapterIndex;
                        bookmarkInfo.itemIndex = nStudyGoal;
                        arrayOfResults.add(bookmarkInfo);
                    } else if (null != studyGoalLeaf) {
                        String contentData = sharedSydWrapper.getTopicData(studyGoalLeaf);
                        String strippedData = stripBracketContent(contentData);
                        if (strippedData.toLowerCase().contains(lowerSearchText) == true) {
                            BookmarkInfo bookmarkInfo = new BookmarkInfo();
                            bookmarkInfo.bookmarkType = 0;
                            bookmarkInfo.chapterIndex = chapterInfo.chapterIndex;
                            bookmarkInfo.itemIndex = nStudyGoal;
                            arrayOfResults.add(bookmarkInfo);
                        }
                    }
                }
            }

            // Same title-then-content check as for study goals, applied to the conversations under
            // this chapter's conversation node.
            SyTreeNode<SyItem> conversationNode = sharedSydWrapper.findConversationNode(chapterNode);
            if (null != conversationNode) {
                ArrayList<String> arrayOfConversations = sharedSydWrapper.getArrayOfConversations(conversationNode);
                if (null != arrayOfConversations && arrayOfConversations.size() > 0) {
                    for (int nConversation = 0; nConversation < arrayOfConversations.size(); ++nConversation) {
                        String conversationName = arrayOfConversations.get(nConversation);
                        SyTreeNode<SyItem> conversationLeaf = sharedSydWrapper.findConversationLeaf(conversationName, conversationNode);
                        if (conversationName.toLowerCase().contains(lowerSearchText) == true) {
                            BookmarkInfo bookmarkInfo = new BookmarkInfo();
                            bookmarkInfo.bookmarkType = 1;
                            bookmarkInfo.chapterIndex = chapterInfo.chapterIndex;
                            bookmarkInfo.itemIndex = nConversation;
                            arrayOfResults.add(bookmarkInfo);
                        } else if (null != conversationLeaf) {
                            String contentData = sharedSydWrapper.getTopicData(conversationLeaf);
                            String strippedData = stripBracketContent(contentData);
                            if (strippedData.toLowerCase().contains(lowerSearchText) == true) {
                                BookmarkInfo bookmarkInfo = new BookmarkInfo();
                                bookmarkInfo.bookmarkType = 1;
                                bookmarkInfo.chapterIndex = chapterInfo.chapterIndex;
                                bookmarkInfo.itemIndex = nConversation;
                                arrayOfResults.add(bookmarkInfo);
                            }
                        }
                    }
                }
            }

            // Same check again for short talks, reported with bookmarkType 2.
            SyTreeNode<SyItem> shortTalkNode = sharedSydWrapper.findShortTalkNode(chapterNode);
            if (null != shortTalkNode) {
                ArrayList<String> arrayOfShortTalks = sharedSydWrapper.getArrayOfShortTalks(shortTalkNode);
                if (null != arrayOfShortTalks && arrayOfShortTalks.size() > 0) {
                    for (int nShortTalk = 0; nShortTalk < arrayOfShortTalks.size(); ++nShortTalk) {
                        String shortTalkName = arrayOfShortTalks.get(nShortTalk);
                        SyTreeNode<SyItem> shortTalkLeaf = sharedSydWrapper.findShortTalkLeaf(shortTalkName, shortTalkNode);
                        if (shortTalkName.toLowerCase().contains(lowerSearchText) == true) {
                            BookmarkInfo bookmarkInfo = new BookmarkInfo();
                            bookmarkInfo.bookmarkType = 2;
                            bookmarkInfo.chapterIndex = chapterInfo.chapterIndex;
                            bookmarkInfo.itemIndex = nShortTalk;
                            arrayOfResults.add(bookmarkInfo);
                        } else if (null != shortTalkLeaf) {
                            String contentData = sharedSydWrapper.getTopicData(shortTalkLeaf);
                            String strippedData = stripBracketContent(contentData);
                            if (strippedData.toLowerCase().contains(lowerSearchText) == true) {
                                BookmarkInfo bookmarkInfo = new BookmarkInfo();
                                bookmarkInfo.bookmarkType = 2;
                                bookmarkInfo.chapterIndex = chapterInfo.chapterIndex;
                                bookmarkInfo.itemIndex = nShortTalk;
                                arrayOfResults.add(bookmarkInfo);
                            }
                        }
                    }
                }
            }
        }

        return arrayOfResults;
    }

    /**
     * Removes every "<...>" span that has at least one character inside. For example, "<b>mizu</b>
     * desu" becomes "mizu desu", while an empty "<>" or a lone "<" without a closing ">" is kept.
     */
    public String stripBracketContent(String contentText) {
        String resultString = contentText.replaceAll("<([^>]+)>","");
        return resultString;
    }
}
