package com.lorranix.tta.client.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorranix.tta.client.platform.LoginApplet;
import com.lorranix.tta.client.platform.PageFixture;

import java.applet.Applet;
import java.awt.KeyboardFocusManager;
import java.awt.TextField;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Job 1: the LoginApp form (appletsF.LoginApp adds nothing to LoginApplet) from its page parameters logs users in over ASAD against the server
 * stand-in; a wrong password shows the hint and puts the focus back on the password. Without the
 * form, the page script's calls (a line each on the host's standard input) log in.
 */
@Timeout(60)
class LoginAppTest {

    @Test
    void logsInTwoUsersAndRefusesAWrongPassword() throws Exception {
        PageFixture page = new PageFixture();
        try {
            Applet app = page.add("com.lorranix.tta.client.platform.LoginApplet", page.params(
                "width", "360", "height", "240", "TitleImage", "title.gif",
                "NameEditX", "110", "NameEditCenterY", "70", "NameEditWidth", "200",
                "PasswordEditX", "110", "PasswordEditCenterY", "110", "PasswordEditWidth", "200",
                "LoginButtonX", "110", "LoginButtonY", "150", "LoginButtonUpImage", "login-up.gif",
                "HintsHeight", "20"));
            page.host.start();
            // the form is built once its button is added, after its image has loaded and the
            // hint that loading shows has been cleared
            while (PageFixture.find(app, ImagePanel.class).isEmpty()) {
                Thread.sleep(50);
            }
            List<TextField> fields = PageFixture.find(app, TextField.class);
            TextPanel hints = PageFixture.find(app, TextPanel.class).get(0);
            LoginApplet login = (LoginApplet) app;

            java.awt.EventQueue.invokeAndWait(() -> {
                fields.get(0).setText("alice");
                fields.get(1).setText("wrong");
            });
            login.onSubmit();
            while (!"Invalid login".equals(hints.getText())) {
                Thread.sleep(50);
            }
            // the password gets the focus (the test's timeout ends a wait for it that never ends)
            while (KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != fields.get(1)) {
                Thread.sleep(50);
            }
            assertNull(page.documents.peek());

            java.awt.EventQueue.invokeAndWait(() -> fields.get(1).setText("alicepw"));
            login.onSubmit();
            String doc = page.nextDocument();
            assertTrue(doc.contains("/webtop.html?no=0") && doc.endsWith(" _self"), doc);

            java.awt.EventQueue.invokeAndWait(() -> {
                fields.get(0).setText("bob");
                fields.get(1).setText("bobpw");
            });
            login.onSubmit();
            assertTrue(page.nextDocument().contains("/webtop.html?no=0"));
        } finally {
            page.close();
        }
    }

    @Test
    void pageScriptLogsInWithoutTheForm() throws Exception {
        PageFixture page = new PageFixture();
        try {
            page.add("com.lorranix.tta.client.platform.LoginApplet", page.params());
            page.host.start();
            assertEquals("LoginApplet.setLoginGUIMask -> null", page.host.call("LoginApplet.setLoginGUIMask(0)"));
            assertEquals("LoginApplet.login -> 12", page.host.call("LoginApplet.login(\"alice\", 'wrong')"));
            assertEquals("LoginApplet.login -> 0", page.host.call(" LoginApplet.login(\"alice\", \"alicepw\")"));
        } finally {
            page.close();
        }
    }
}
