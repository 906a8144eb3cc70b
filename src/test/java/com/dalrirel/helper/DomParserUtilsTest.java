package com.dalrirel.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.model.ConfigBean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The XML config: the entry of id 07 is read, the others left; a broken text gives null. */
public class DomParserUtilsTest extends AppTest {

    @Test
    public void readsTheConfigOfId07() {
        DomParserUtils parser = new DomParserUtils(RuntimeEnvironment.getApplication());
        ConfigBean c = parser.parserXMLByDom("<?xml version=\"1.0\" encoding=\"UTF-8\"?><configs>"
                + "<config><id>06</id><version>0.9</version><desc>旧版</desc><mode>false</mode><url>http://touch.example/a.apk</url></config>"
                + "<config><id>07</id><version>1.2.0</version><desc>新版本</desc><mode>true</mode><url>http://touch.example/b.apk</url></config>"
                + "</configs>");
        assertEquals("1.2.0", c.getVersion());
        assertEquals("新版本", c.getDesc());
        assertEquals("true", c.getMode());
        assertEquals("http://touch.example/b.apk", c.getUrl());
        assertNull(parser.parserXMLByDom("<configs><config>"));
    }
}
