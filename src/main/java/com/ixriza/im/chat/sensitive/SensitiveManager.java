/*
 * Masks sensitive words, loaded one per line from a UTF-8 file, by storing them as a character
 * trie made of nested maps. A scan starts at each index of the lowercased text and walks the trie
 * to find the shortest or longest word beginning there. Each word found is then replaced
 * throughout the text, ignoring case, by the same number of mask characters. The trie lives in one
 * lazily created singleton and is built by init; until it is built, the query methods report
 * nothing found and return the text unchanged.
 */
package com.ixriza.im.chat.sensitive;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SensitiveManager {
    /**
     * The root is a ConcurrentHashMap and deeper levels are HashMaps. Each level maps a Character
     * to the next level, plus the String key "isEnd" to "0" or "1". The two key types never
     * collide.
     */
    private ConcurrentHashMap sensitiveWordMap;
    public static final int MinMatchTYpe = 1;
    public static final int MaxMatchType = 2;
    private static final char maskChar = '*';
    private static SensitiveManager instance;

    /**
     * Creates the single shared instance lazily, with a second check inside the class lock.
     */
    public static SensitiveManager getInstance(){
        if(instance == null){
            synchronized (SensitiveManager.class){
                if(instance == null){
                    instance = new SensitiveManager();
                }
            }
        }
        return instance;
    }

    public void init(String sensFilePath){
        Log.e("OneMTIM", "sensFilePath=" + sensFilePath);
        //1.首先读取敏感词库文件，把敏感词加载到HashMap中
        //2.构建DFA算法模型
        if(!TextUtils.isEmpty(sensFilePath) && (sensitiveWordMap == null || sensitiveWordMap.isEmpty())){
            Set<String> wordSet = new HashSet<>();
            InputStreamReader inputStreamReader = null;
            try {
                FileInputStream in = new FileInputStream(sensFilePath);
                inputStreamReader = new InputStreamReader(in, StandardCharsets.UTF_8);
                BufferedReader br = new BufferedReader(inputStreamReader);
                String line = null;
                while ((line = br.readLine()) != null) {
                    // Duplicate lines collapse in the set. A blank line adds nothing, because the
                    // trie loop below runs zero times for it.
                    wordSet.add(line);
                }
            }catch (Throwable e){
                e.printStackTrace();
            }finally {
                if(inputStreamReader != null){
                    try {
                        inputStreamReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Runs even after a read error, so any lines read before the failure still go into the
            // trie.
            addSensitiveWordMap(wordSet);
        }
    }

    private void addSensitiveWordMap(Set<String> wordSet){
        sensitiveWordMap = new ConcurrentHashMap(wordSet.size());

        Map nowmap ;
        for(String key : wordSet){
            // Words are stored lowercased. checkSensitiveWord also lowercases the text, which is
            // what makes matching case-insensitive.
            key = key.toLowerCase();
            nowmap = sensitiveWordMap;
            //[词][Map,Map]
            for(int i = 0; i < key.length(); i++){
                char keyChar = key.charAt(i);
                Object tmpObj = nowmap.get(keyChar);
                if(tmpObj != null){  //如果存在，则判断map
                    //下一层map
                    nowmap = (Map)tmpObj;
                }else{
                    //没有则创建新的map，设置isEnd=0，表示不是最后一个
                    Map tmpmap = new HashMap();
                    tmpmap.put("isEnd","0");
                    nowmap.put(keyChar,tmpmap);
                    nowmap = tmpmap;
                }
                // The last character marks its node as an end, even if that node already existed.
                // For words "ab" and "abc", both the b node and the c node carry isEnd "1".
                if(i == key.length() - 1){
                    nowmap.put("isEnd","1");
                }
            }
        }
    }

    //是否包含敏感词
    public boolean contains(String txt,int matchType){
        // A trie that is not built or has no words means nothing can match. Otherwise every start
        // index is scanned, and the result is true if any scan found a word.
        if(sensitiveWordMap == null || sensitiveWordMap.isEmpty()){
            return false;
        }
        boolean flag = false;
        int i;
        for(i = 0; i < txt.length(); i++){
            int len = checkSensitiveWord(txt,i,matchType);
            if(len > 0){
                flag = true;
            }
        }
        return flag;
    }
    public boolean contains(String txt){
        return contains(txt,MaxMatchType);
    }

    //获取敏感词组
    public Set<String> getSensitiveWord(String txt, int matchType){
        Set<String> sensitiveWordSet = new HashSet<>();

        if(sensitiveWordMap == null){
            return sensitiveWordSet;
        }

        int i;
        for(i = 0; i < txt.length(); i++){
            int len = checkSensitiveWord(txt,i,matchType);
            if(len > 0){
                String word = txt.substring(i, i + len);
                sensitiveWordSet.add(word);
                // The loop's i++ adds the final step, so the next scan starts right after the
                // matched word.
                i = i + len - 1;
            }
        }
        return sensitiveWordSet;
    }
    public Set<String> getSensitiveWord(String txt){
        if(sensitiveWordMap == null){
            return new HashSet<>();
        }

        return getSensitiveWord(txt,MaxMatchType);
    }


    //替换敏感字字符
    private String replaceSensitiveWord(String txt, char replaceChar, int matchType){
        if(sensitiveWordMap == null){
            return txt;
        }
        String resultTxt = txt;
        Set<String> set = getSensitiveWord(txt, matchType);
        Iterator<String> iterator = set.iterator();
        while(iterator.hasNext()){
            String word = iterator.next();
            // The mask has the same length as the word, so the masked text keeps the same length.
            String replaceString = getReplaceChars(replaceChar,word.length());
            // Case-insensitive, and quote makes the word literal. "Abc" found once also masks
            // "ABC" anywhere else.
            Pattern compile = Pattern.compile(Pattern.quote(word), Pattern.CASE_INSENSITIVE);
            Matcher matcher = compile.matcher(resultTxt);
            resultTxt = matcher.replaceAll(replaceString);
        }
        return resultTxt;
    }
    public String replaceSensitiveWord(String txt, char replaceChar){
        return replaceSensitiveWord(txt, replaceChar, MaxMatchType);
    }

    private String replaceSensitiveWord(String txt, int matchType){
        String resultTxt = txt;
        Set<String> set = getSensitiveWord(txt, matchType);
        Iterator<String> iterator = set.iterator();
        while(iterator.hasNext()){
            String word = iterator.next();
            String replaceString = getReplaceChars(maskChar, word.length());
            Pattern compile = Pattern.compile(Pattern.quote(word), Pattern.CASE_INSENSITIVE);
            Matcher matcher = compile.matcher(resultTxt);
            resultTxt = matcher.replaceAll(replaceString);
        }
        return resultTxt;
    }
    /**
     * Any exception thrown while masking makes this return an empty string, not the input text.
     */
    public String replaceSensitiveWord(String txt){
        try{
            return replaceSensitiveWord(txt,MaxMatchType);
        }catch (Exception e){
            return "";
        }
    }
    /**
     * Returns a two-item list: the masked text first, then the matched words joined by commas. For
     * example, matching "foo" and "bar" gives a second item of "foo,bar" or "bar,foo", since set
     * order is not fixed.
     */
    public List<Object> replaceSensitiveWords(String txt){
        List<Object> resultList = new ArrayList<>();
        String resultTxt = txt;
        Set<String> set = getSensitiveWord(txt, MaxMatchType);
        Iterator<String> iterator = set.iterator();
        StringBuffer sensitive = new StringBuffer();
        while(iterator.hasNext()){
            String word = iterator.next();
            sensitive.append(word).append(",");
            String replaceString = getReplaceChars(maskChar, word.length());
            Pattern compile = Pattern.compile(Pattern.quote(word), Pattern.CASE_INSENSITIVE);
            Matcher matcher = compile.matcher(resultTxt);
            resultTxt = matcher.replaceAll(replaceString);
        }
        // Removes the trailing comma. When nothing matched, the second item is an empty string.
        if(sensitive.length() > 0){
            sensitive.deleteCharAt(sensitive.length() - 1);
        }

        resultList.add(resultTxt);//过滤之后的文本
        resultList.add(sensitive.toString());//屏蔽词汇文本
        return resultList;
    }


    /**
     * 替换字符，根据敏感次长度：比如【呵呵】替换为【**】
     * @param replaceChar 替换的字符对象
     * @param length 敏感词长度
     * @return 由替换字符组成、长度为length的字符串
     */
    private String getReplaceChars(char replaceChar, int length){
        // Starts with one character and adds length - 1 more. For example, length 3 gives "***". A
        // length of 0 or less still gives one character.
        StringBuilder resultReplace = new StringBuilder(String.valueOf(replaceChar));
        for(int i = 1; i < length; i++){
            resultReplace.append(replaceChar);
        }
        return resultReplace.toString();
    }

    //敏感信息检索，是否存在敏感字以及返回其长度
    private int checkSensitiveWord(String txt, int beginIndex, int matchType){
        boolean flag = false;
        int matchFlag = 0;
        int wordLength = 0;
        char word;
        Map nowMap = sensitiveWordMap;
        String wordTxt = txt.toLowerCase();
        for(int i = beginIndex; i < wordTxt.length(); i++){
            word = wordTxt.charAt(i);
            // The char is boxed to a Character, which matches the Character keys stored by
            // addSensitiveWordMap.
            nowMap = (Map)nowMap.get(word);
            if(nowMap != null){
                matchFlag++;
                //判断这是否是敏感字的最后一个字
                if("1".equals(nowMap.get("isEnd"))){
                    flag = true;
                    wordLength = matchFlag;
                    //判断是最小匹配还是最大匹配
                    if(MinMatchTYpe == matchType){
                        break;
                    }
                }
            }else{
                break;
            }
        }
        if(!flag){
            matchFlag = 0;
        }
        return wordLength;
    }
}
