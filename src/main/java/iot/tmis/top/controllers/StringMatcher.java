/*
 * Filters browse names either by a regular expression or by include and exclude substring lists,
 * which /variables binds from its request parameters.
 */
package iot.tmis.top.controllers;

import java.util.List;

import org.springframework.util.StringUtils;

public class StringMatcher {

    private List<String> include;

    private List<String> exclude;

    private String regex;

    public List<String> getInclude() {
        return include;
    }

    public void setInclude(List<String> include) {
        this.include = include;
    }

    public List<String> getExclude() {
        return exclude;
    }

    public void setExclude(List<String> exclude) {
        this.exclude = exclude;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public boolean includeJudge(String str) {
        if (this.include == null || include.size() == 0) {
            return true;
        }
        for (String s : this.include) {
            if (str.contains(s)) {
                return true;
            }
        }
        return false;
    }

    public boolean excludeJudge(String str) {
        if (this.exclude == null || exclude.size() == 0) {
            return true;
        }
        for (String s : this.exclude) {
            if (str.contains(s)) {
                return false;
            }
        }
        return true;
    }

    public boolean regexJudge(String str) {
        if (StringUtils.isEmpty(regex)) {
            return true;
        } else {
            try {
                // matches requires the whole name to fit the pattern; a pattern that fails to
                // compile lets every name through.
                return str.matches(regex);
            } catch (Exception e) {
                return true;
            }

        }
    }

    /**
     * A non-empty regex takes precedence and the lists are ignored; otherwise a name must contain
     * some include entry (or include is empty) and none of the exclude entries. With include Temp
     * and exclude Old, TempOld fails and Temp1 passes.
     */
    public boolean match(String str) {
        if (!StringUtils.isEmpty(regex)) {
            return regexJudge(str);
        } else {
            return includeJudge(str) && excludeJudge(str);
        }
    }

}
