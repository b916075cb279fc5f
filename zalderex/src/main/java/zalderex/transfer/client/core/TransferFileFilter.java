package zalderex.transfer.client.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileFilter;

/**
 * A convenience implementation of FileFilter that filters out
 * all files except for those type extensions that it knows about.
 *
 */
public class TransferFileFilter extends FileFilter {

  /**
   * the separator in the filter String
   */
  public static String FILTERSEPARATOR = ",";

  /**
   * the List of patterns to accept
   */
  private ArrayList whitelist = null;

  /**
   * the List of patterns to reject
   */
  private ArrayList blacklist = null;

  /**
   * the separated String of whitelist patterns and their separator
   */
  private String wfilter = null;

  /**
   * the separated String of blacklist patterns and their separator
   */
  private String bfilter = null;

  /**
   * the regular expression pattern
   */
  private Pattern regexpfilter = null;

  /**
   * the maximum file size
   */
  private long maxsize = -1;

  /**
   * the minimum file size
   */
  private long minsize = -1;

  /**
   * is hidden file allowed ?
   */
  private boolean allowhidden = true;

  /**
   * do we allow reading from directories or only writing to directories ?
   */
  private boolean writableDirectoryOnly = false;

  /**
   * the filter description
   */
  private String description = null;

  /**
   * use absolute path for filter matching ?
   */
  private boolean absolute=false;

  /**
   * constructor with list of patterns to reject, a list of patterns
   * to accept and a maximum size
   * @param bfilter
   * @param wfilter
   * @param maxsize
   * @param minsize
   * @param hidden
   * @param writabledironly
   */
  public TransferFileFilter(String bfilter,
                            String wfilter,
                            long maxsize,
                            long minsize,
                            String hidden,
                            boolean writabledironly)
  {
    this.wfilter = wfilter;
    this.bfilter = bfilter;
    this.maxsize = maxsize;
    this.minsize = minsize;
    initWhitelist();
    initBlacklist();
    if (hidden==null||hidden.equalsIgnoreCase("accept"))
      allowhidden = true;
    else
      allowhidden = false;
    this.writableDirectoryOnly=writabledironly;
  }

  /**
   * constructor with list of patterns to reject and a list of patterns
   * to accept
   * @param bfilter
   * @param wfilter
   * @param maxsize
   * @param hidden
   */
  public TransferFileFilter(String bfilter, String wfilter, long maxsize, String hidden)
  {
    this(bfilter,wfilter,maxsize,-1,hidden,false);
  }

  /**
   * constructor with a list of patterns to accept
   * @param wfilter
   * @param maxsize
   */
  public TransferFileFilter(String wfilter, long maxsize, String hidden)
  {
    this(null,wfilter,maxsize,hidden);
  }


  /**
   * extracts the list of patterns to reject
   */
  public void initBlacklist()
  {
      // Each init method clears absolute, so setAbsoluteCheck must be called after them or it is
      // lost.
      absolute=false;
      if (bfilter != null)
      {
        blacklist = new ArrayList();
        // StringTokenizer skips empty tokens, so "a,,b" gives two patterns and "" gives an empty,
        // non-null list.
        StringTokenizer st = new StringTokenizer(bfilter, FILTERSEPARATOR);
        while (st.hasMoreElements())
        {
          String token = (String)st.nextElement();
          blacklist.add(token);
        }
      }
      else
        blacklist = null;
  }

    /**
     * extracts the list of patterns to accept
     */
    public void initWhitelist() {
        absolute = false;
        if (wfilter != null)
        {
          whitelist = new ArrayList();
          StringTokenizer st = new StringTokenizer(wfilter, FILTERSEPARATOR);
          while (st.hasMoreElements()){
              String token = (String)st.nextElement();
              whitelist.add(token);
          }
        }
        else
          whitelist = null;
    }

    /**
     * the method that checks whether a file passes the filter
     * @param file
     * @return: whether the file passes the filter
     */
    public boolean accept(File file) {

        // A TransferFileFilter should accept writable directories only
        if (this.writableDirectoryOnly)
        {
      // In this mode plain files are always rejected and only existing writable directories pass.
      if ((file.exists())&&(file.isDirectory())&&(file.canWrite()))
        return true;
      else
        return false;
        }

       // A TransferFileFilter should accept directories
     if (file.isDirectory())
      return true;

        // Checks run in order: blacklist, whitelist, max size, min size, hidden, regexp; the first
        // failure rejects.
        if (!checkBlacklist(file))
        {
          if (checkWhitelist(file))
          {
            if (checkSize(file))
            {
              if (checkMinSize(file))
              {
                if (checkHidden(file))
                  if (checkRegExp(file))
                    return true;
              }
            }
          }
        }

        return false;
    }

    /**
     * returns true if the file size is lower than the maximum size
     * @param file
     * @return
     */
    boolean checkSize(File file)
    {
      // A maxsize of zero or less means no upper limit; the bound itself passes, so length ==
      // maxsize is accepted.
      if (maxsize>0)
      {
        if (file.length()<=maxsize)
          return true;
        else
          return false;
      }
      else
        return true;
    }


    /**
     * returns true if the file size is greater or equal the minimum size
     * @param file
     * @return
     */
    boolean checkMinSize(File file)
    {
      // A minsize of zero or less means no lower limit; length == minsize is accepted.
      if (minsize>0)
      {
        if (file.length()>=minsize)
          return true;
        else
          return false;
      }
      else
        return true;
    }

    /**
     * returns true if hidden files are allowed or if the file is not
     * hidden
     * @param file
     * @return
     */
    boolean checkHidden(File file)
    {
      if (allowhidden)
        return true;
      else
        return !file.isHidden();
    }

    /**
     * returns true if the absolute or relative file name
     * can be found in the pattern list to accept
     * @param file
     * @return
     */
    boolean checkWhitelist(File file)
    {
      // Only plain files are matched against the whitelist; anything else passes.
      if (file.isFile())
      {
        String absolutePath;
        if (absolute)
          absolutePath = file.getAbsolutePath();
        else
          absolutePath = file.getName();

        return checkWhitelist(absolutePath);
      }
      else
        return true;
    }

    /**
     * returns true if the absolute or relative file name
     * can be found in the pattern list to reject
     * @param file
     * @return
     */
    boolean checkBlacklist(File file)
    {
      // Only plain files can be blacklisted; anything else is never rejected here.
      if (file.isFile())
      {
        String absolutePath;
        if (absolute)
          absolutePath = file.getAbsolutePath();
        else
          absolutePath = file.getName();

        return checkBlacklist(absolutePath);
      }
      else
        return false;
    }

    /**
     * returns true if the absolute or relative file name
     * does not match the regular expression filter
     * @param file
     * @return
     */
    boolean checkRegExp(File file)
    {
      if (file.isFile())
      {
        String absolutePath;
        if (absolute)
          absolutePath = file.getAbsolutePath();
        else
          absolutePath = file.getName();

        return checkRegExp(absolutePath);
      }
      else
        return true;
    }

    /**
     * returns true if the name
     * does not match the regular expression filter
     * @param name
     * @return
     */
    boolean checkRegExp(String name)
    {
      if (regexpfilter==null)
        return true;
      else
      {
        Matcher m = regexpfilter.matcher(name);
        // The regexp works as a reject rule: any match anywhere in the name (find, not matches)
        // rejects the file.
        return !m.find();
      }
    }


    /**
     * returns true if the name can be found in the patterns to reject
     * @param name
     * @return
     */
    boolean checkBlacklist(String name)
    {
        if (blacklist == null)
            return false;
        else
            return checkList(blacklist, name);
    }

    /**
     * returns true if the name can be found in the patterns to accept
     * @param name
     * @return
     */
    boolean checkWhitelist(String name)
    {
        // A null whitelist accepts everything, but an empty list accepts nothing, since checkList
        // then finds no match.
        if (whitelist == null)
            return true;
        else
            return checkList(whitelist, name);
    }

    /**
     * returns true if the name matches one of the patterns
     * @param list
     * @param name
     * @return
     */
    boolean checkList(List list,String name)
    {
        // A pattern matches in three ways, all ignoring case: "*.ext" matches any name with that
        // extension, "name.*" matches that base name with any extension, and otherwise the whole
        // name must be equal. Only the text after the last dot counts as the extension, so "*.gz"
        // matches "a.tar.gz". A pattern or name without a dot can only match by full equality.
        if (list == null)
            return true;

        boolean found = false;
        for (int i=0; i<list.size(); i++)
        {
            String pattern = (String)list.get(i);
            String pattern_name = "";
            String pattern_ext  = "";
            int dot = pattern.lastIndexOf(".");
            if (dot!=-1){
                pattern_name = pattern.substring(0,dot);
                pattern_ext  = pattern.substring(dot+1,pattern.length());
            }
            String file_name = "";
            String file_ext  = "";
            int file_dot = name.lastIndexOf(".");
            if (file_dot!=-1)
            {
                file_name = name.substring(0,file_dot);
                file_ext  = name.substring(file_dot+1,name.length());
            }
            // The name check is case-sensitive, so only a literal "*" before the dot acts as a
            // wildcard.
            if (pattern_name.equals("*")&&pattern_ext.equalsIgnoreCase(file_ext))
            {
              found = true;
              break;
            }
            if (pattern_ext.equals("*")&&pattern_name.equalsIgnoreCase(file_name))
            {
              found = true;
              break;
            }
            if (pattern.equalsIgnoreCase(name))
            {
              found = true;
              break;
            }
        }

        return found;
    }

    /**
     * the filter description
     */
    public void setDescription(String description)
    {
      this.description=description;
    }

    /**
     * the filter description
     */
    public String getDescription()
    {
      // With no explicit description, the raw whitelist string is used, then the blacklist string,
      // then null.
      if (description==null)
      {
        if (wfilter!=null)
          return wfilter;
        else
        if (bfilter!=null)
          return bfilter;
        else
          return null;
      }
      else
        return(description);
    }

    /**
     * the whitelist
     */
    public List getWhitelist()
    {
        return whitelist;
    }

    /**
     * the whitelist
     */
    public void setWhitelist(ArrayList whitelist)
    {
        this.whitelist=whitelist;
    }

    /**
     * the blacklist
     */
    public List getBlacklist()
    {
        return blacklist;
    }

    /**
     * the blacklist
     */
    public void setBlacklist(ArrayList blacklist)
    {
        this.blacklist=blacklist;
    }

    /**
     * the regular expression
     */
    public String getRegExp()
    {
        // Throws NullPointerException when no regexp has been set.
        return regexpfilter.pattern();
    }

    /**
     * the regular expression filter
     */
    public void setRegExp(String regExp)
    {
      // A null regExp leaves any earlier pattern in place; an invalid one throws
      // PatternSyntaxException.
      if (regExp!=null)
        regexpfilter=Pattern.compile(regExp);
    }

    /**
     * do we apply filter use on the absolute path or the relative path ?
     */
    public boolean isAbsoluteCheck(){
        return this.absolute;
    }

    /**
     * do we apply filter use on the absolute path or the relative path ?
     */
    public void setAbsoluteCheck(boolean absolute){
        this.absolute=absolute;
    }

    public boolean isWritableDirectoryOnly()
    {
    return writableDirectoryOnly;
  }
}
