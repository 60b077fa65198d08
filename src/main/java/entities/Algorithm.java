/*
 * Maps a JSON object holding an algorithm name and a block of per-language descriptions, and picks
 * the description for the device language at run time. Descriptions turns the default locale's
 * language code into a getter name and calls that getter by reflection. When no such getter is
 * declared, it calls getEn through callMethodDinamic, and other reflective failures give an empty
 * string. Descriptions is an inner class, so each instance is tied to an enclosing Algorithm,
 * whose private helpers it uses.
 */
package entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Algorithm implements Serializable
{
    @JsonProperty("algorithm")
    private String algorithm;
    /**
     * Binds to the JSON key spelled exactly as in the annotation, so changing the annotation value
     * changes which incoming property fills this field.
     */
    @JsonProperty("descripionts")
    private Descriptions descripionts;

    public Algorithm(){}

    public void setAlgorithm(String algorithm)
    {
        this.algorithm = algorithm;
    }

    public void setDescripionts(Descriptions descripionts)
    {
        this.descripionts = descripionts;
    }

    public Descriptions getDescripionts()
    {
        return descripionts;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * Looks up a no-argument method declared directly on clazz, invokes it on inst and casts the
     * result to String; getDeclaredMethod does not find inherited methods. A missing, inaccessible
     * or throwing method is printed and yields an empty string.
     */
    private String callMethodDinamic(Class clazz, Object inst, String method) {
        Class[] argsType = new Class[]{};
        try {
            return (String) clazz.getDeclaredMethod(method, argsType).invoke(inst, null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Uppercases only the first character, so "fr" becomes "Fr"; input that is empty or only
     * whitespace gives an empty string.
     */
    private String capitizeString(String text) {
        return !text.trim().equals("") ? text.substring(0, 1).toUpperCase() + text.substring(1) : "";
    }


    @JsonIgnoreProperties(ignoreUnknown = true)
    public class Descriptions  implements Serializable
    {

        @JsonProperty("cz")
        private String cz;
        @JsonProperty("de")
        private String de;
        @JsonProperty("en")
        private String en;
        @JsonProperty("es")
        private String es;
        @JsonProperty("fr")
        private String fr;
        @JsonProperty("it")
        private String it;
        @JsonProperty("ja")
        private String ja;
        @JsonProperty("pl")
        private String pl;
        @JsonProperty("pt")
        private String pt;
        @JsonProperty("ru")
        private String ru;
        @JsonProperty("sv")
        private String sv;
        @JsonProperty("zh")
        private String zh;

        public String getCz() {
            return cz;
        }

        public String getDe() {
            return de;
        }

        public String getEn() {
            return en;
        }

        public String getEs() {
            return es;
        }

        public String getFr() {
            return fr;
        }

        public String getIt() {
            return it;
        }

        public String getJa() {
            return ja;
        }

        public String getPl() {
            return pl;
        }

        public String getPt() {
            return pt;
        }

        public String getRu() {
            return ru;
        }

        public String getSv() {
            return sv;
        }

        public String getZh() {
            return zh;
        }

        /**
         * Builds a getter name from the default locale's language and calls it. For a French
         * device, "fr" gives "getFr", which returns the fr field, or null if the JSON had no "fr"
         * key. For a language with no getter here, such as "nl", "getNl" throws
         * NoSuchMethodException and the English description is returned instead; any other
         * reflective failure returns an empty string.
         */
        public String getLocalizedDescription() {
            Class[] argsType = new Class[]{};
            Class c = null;
            String locale = Locale.getDefault().getLanguage();
            // Czech is reported as "cs", but its description is stored under "cz".
            if ("cs".equals(locale)) {
                locale = "cz";
            }

            String methodName = "get" + capitizeString(locale);
            try {
                // Resolves to the runtime class of this object. c is assigned before the method
                // lookup, so the NoSuchMethodException fallback always has a class to call getEn
                // on.
                c = Class.forName(getClass().getName());
                return (String) c.getDeclaredMethod(methodName, argsType).invoke(this, null);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                // call default language
                return callMethodDinamic(c, this, "getEn");
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return "";
        }
    }

}
