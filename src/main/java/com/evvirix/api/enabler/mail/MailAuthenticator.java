/*
 * An authenticator that always answers with the same sender name and password, fixed at
 * construction.
 */
package com.evvirix.api.enabler.mail;

import java.io.Serializable;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * 邮件验证
 * @see Authenticator
 */
public class MailAuthenticator extends Authenticator implements Serializable {

    private String passwd ;
    private String mailFrom ;

    public MailAuthenticator() {

    }

    public MailAuthenticator(String mailFrom ,String passwd) {
        this.mailFrom = mailFrom ;
        this.passwd = passwd ;
    }
    
    /**
     * With the no-argument constructor both values stay null, and a PasswordAuthentication is
     * built from those nulls.
     */
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(mailFrom ,passwd);
    }

}
