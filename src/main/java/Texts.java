/**
 * The program's texts, each indexed by SCFMidlet.language: 0 English, 1 Finnish.
 */
public final class Texts {
    /**
     * The title is the same in both languages, and AccountTest waits for the login screen by this
     * string, so changing it also changes what those tests look for.
     */
    public static final String[] appTitle = {"SCF", "SCF"};
    /**
     * Any field read with a language index other than 0 or 1 throws
     * ArrayIndexOutOfBoundsException, because every array here has exactly two entries per text.
     */
    public static final String[] waitText = {"Please wait...", "Odota..."};
    public static final String[] okLabel = {"OK", "OK"};
    public static final String[] backLabel = {"Back", "Takaisin"};
    public static final String[] exitLabel = {"Exit", "Lopeta"};
    public static final String[] cancelLabel = {"Cancel", "Peruuta"};
    public static final String[] yesLabel = {"Yes", "Kyllä"};
    public static final String[] noLabel = {"No", "Ei"};
    public static final String[] loginLabel = {"Log in", "Kirjaudu"};
    public static final String[] registerLabel = {"Register", "Rekisteröidy"};
    public static final String[] forgotLabel = {"Forgot password", "Unohtunut salasana"};
    public static final String[] usernameLabel = {"Username", "Käyttäjätunnus"};
    public static final String[] passwordLabel = {"Password", "Salasana"};
    public static final String[] rememberLabel = {"Remember password", "Muista salasana"};
    public static final String[] sendLabel = {"Send", "Lähetä"};
    public static final String[] moreLabel = {"More", "Lisää"};
    public static final String[] downloadLabel = {"Download", "Lataa"};
    public static final String[] deleteLabel = {"Delete", "Poista"};
    public static final String[] forwardLabel = {"Forward", "Välitä"};
    public static final String[] attachmentsLabel = {"Attachments", "Liitteet"};
    public static final String[] recipientsLabel = {"Recipients", "Vastaanottajat"};
    public static final String[] attachLabel = {"Add file", "Lisää tiedosto"};
    public static final String[] postLabel = {"Post to channel", "Lähetä kanavalle"};
    public static final String[] draftLabel = {"Save draft", "Tallenna luonnos"};
    public static final String[] filterLabel = {"Filter", "Suodata"};
    public static final String[] resumeLabel = {"Resume", "Jatka"};
    public static final String[] retryLabel = {"Retry", "Yritä uudelleen"};
    public static final String[] playLabel = {"Play", "Toista"};
    public static final String[] stopLabel = {"Stop", "Pysäytä"};
    public static final String[] prevLabel = {"Previous", "Edellinen"};
    public static final String[] nextLabel = {"Next", "Seuraava"};
    public static final String[] titleLabel = {"Title", "Otsikko"};
    public static final String[] textLabel = {"Text", "Teksti"};
    public static final String[] creatorLabel = {"From", "Lähettäjä"};
    public static final String[] createdLabel = {"Created", "Luotu"};
    public static final String[] channelsTitle = {"Channels", "Kanavat"};
    public static final String[] composeTitle = {"New message", "Uusi viesti"};
    /**
     * Indexed as [language][item], the reverse of registerLabels; both rows keep the same eight
     * entries in the same order, so an index names the same menu entry in either language.
     */
    public static final String[][] menuItems = {
        {"Channels", "Inbox", "Sent", "Drafts", "Transfers", "New message", "Settings", "Exit"},
        {"Kanavat", "Saapuneet", "Lähetetyt", "Luonnokset", "Siirrot", "Uusi viesti", "Asetukset", "Lopeta"}};
    /**
     * Indexed as [field][language]; AccountTest.register types its values[i] into the field
     * labelled registerLabels[i][0], so reordering these ten rows makes it fill the wrong fields
     * (the phone number is row 3 and the username row 8).
     */
    public static final String[][] registerLabels = {
        {"First name", "Etunimi"}, {"Last name", "Sukunimi"}, {"Post code", "Postinumero"},
        {"Phone number (+358...)", "Puhelinnumero (+358...)"}, {"Email", "Sähköposti"}, {"Gender (M/F)", "Sukupuoli (M/N)"},
        {"Birth date (YYYY-MM-DD)", "Syntymäaika (VVVV-KK-PP)"}, {"Parent's acceptance (yes/no)", "Huoltajan lupa (yes/no)"},
        {"Username", "Käyttäjätunnus"}, {"Password", "Salasana"}};
    /**
     * Indexed as [field][language] like registerLabels, with three rows; AccountTest.recover finds
     * these fields by their English text rather than by index.
     */
    public static final String[][] recoverLabels = {
        {"Username", "Käyttäjätunnus"}, {"First name", "Etunimi"}, {"Last name", "Sukunimi"}};
    /**
     * Indexed as [language][setting]; the setting index here picks the same setting in
     * settingValues.
     */
    public static final String[][] settingLabels = {
        {"Alerts", "Sound level", "Language", "Image quality", "Auto-download", "Remember password"},
        {"Hälytykset", "Äänenvoimakkuus", "Kieli", "Kuvanlaatu", "Automaattinen lataus", "Muista salasana"}};
    /**
     * Indexed as [language][setting][choice], with 2, 3, 2, 3, 2 and 2 choices per setting in both
     * languages; the language choices read "English" and "Suomi" in both rows, so each language's
     * name is shown in its own form whichever language is active.
     */
    public static final String[][][] settingValues = {
        {{"Off", "On"}, {"Low", "Medium", "High"}, {"English", "Suomi"}, {"Low", "Medium", "High"}, {"Off", "On"}, {"Off", "On"}},
        {{"Pois", "Päällä"}, {"Hiljainen", "Keskitaso", "Kova"}, {"English", "Suomi"}, {"Matala", "Keskitaso", "Korkea"},
            {"Pois", "Päällä"}, {"Pois", "Päällä"}}};

    /**
     * AccountTest expects this alert after a successful registration, followed by the login form
     * with the new username already filled in.
     */
    public static final String[] registeredText = {"Registered: log in with your new username", "Rekisteröity: kirjaudu uudella tunnuksellasi"};
    public static final String[] recoverySentText = {"A new password has been sent to you", "Uusi salasana on lähetetty sinulle"};
    /**
     * Holds no address; in AccountTest the form item with this label shows Engine.serverUrl as its
     * text.
     */
    public static final String[] updateText = {"A newer version is available at", "Uusi versio on saatavilla osoitteessa"};
    public static final String[] resumeQuestionText = {"Resume the interrupted transfers?", "Jatketaanko keskeytyneitä siirtoja?"};
    /**
     * Holds the same strings as statusReadyText.
     */
    public static final String[] queuedText = {"Queued", "Jonossa"};
    public static final String[] downloadDoneText = {"Download complete", "Lataus valmis"};
    public static final String[] sentText = {"Message sent", "Viesti lähetetty"};
    public static final String[] transferFailedText = {"Transfer failed", "Siirto epäonnistui"};
    public static final String[] draftSavedText = {"Draft saved", "Luonnos tallennettu"};
    public static final String[] noRecipientsText = {"Pick recipients first", "Valitse ensin vastaanottajat"};
    public static final String[] pickNumberText = {"pick a number", "valitse numero"};
    public static final String[] cannotPlayText = {"This video can't be played", "Videota ei voi toistaa"};
    public static final String[] fileMissingText = {"The file is missing", "Tiedosto puuttuu"};

    public static final String[] statusReadyText = {"Queued", "Jonossa"};
    public static final String[] statusTransmittingText = {"Sending", "Lähetetään"};
    public static final String[] statusTransferringText = {"Transferring", "Siirretään"};
    public static final String[] statusInterruptedText = {"Interrupted", "Keskeytetty"};
    public static final String[] statusCompletedText = {"Completed", "Valmis"};
    public static final String[] statusCancelledText = {"Cancelled", "Peruttu"};
    /**
     * Both prefixes end with a space, so whatever follows is set apart from the label.
     */
    public static final String[] downloadPrefix = {"Download: ", "Lataus: "};
    public static final String[] uploadPrefix = {"Upload: ", "Lähetys: "};
    /**
     * Both separators are identical in English and Finnish.
     */
    public static final String[] listTitleLabel = {" - ", " - "};
    public static final String[] sizeLabel = {", ", ", "};

    /**
     * Ends with a space in both languages.
     */
    public static final String[] errorText = {"Error ", "Virhe "};
    public static final String[] error1Text = {"Wrong username or password", "Väärä käyttäjätunnus tai salasana"};
    public static final String[] error2Text = {"Connection to the server failed", "Yhteys palvelimeen epäonnistui"};
    public static final String[] error3Text = {"Not enough free space", "Tilaa ei ole tarpeeksi"};
    public static final String[] error4Text = {"At most 5 transfers can be queued", "Jonossa voi olla enintään 5 siirtoa"};
    public static final String[] error5Text = {"Already downloaded", "Ladattu jo"};
    public static final String[] error6Text = {"Already in the transfers", "Jo siirroissa"};
    public static final String[] error9Text = {"The server's answer could not be read", "Palvelimen vastausta ei voitu lukea"};
    public static final String[] error12Text = {"The server refused the request", "Palvelin hylkäsi pyynnön"};
    public static final String[] error13Text = {"Channels could not be fetched", "Kanavia ei voitu hakea"};
    public static final String[] error14Text = {"Messages could not be fetched", "Viestejä ei voitu hakea"};
    public static final String[] error15Text = {"The message could not be fetched", "Viestiä ei voitu hakea"};
    public static final String[] error17Text = {"Contacts could not be read", "Yhteystietoja ei voitu lukea"};
    public static final String[] error18Text = {"Network access was denied", "Verkkoyhteys estettiin"};
    public static final String[] error19Text = {"The transfer was interrupted", "Siirto keskeytyi"};
    public static final String[] error20Text = {"Access to contacts was refused", "Pääsy yhteystietoihin estettiin"};
    public static final String[] error21Text = {"Registration failed", "Rekisteröinti epäonnistui"};
    public static final String[] error22Text = {"This file type can't be sent", "Tätä tiedostotyyppiä ei voi lähettää"};
    public static final String[] error23Text = {"The file could not be opened", "Tiedostoa ei voitu avata"};
    public static final String[] error24Text = {"The file is not on the server", "Tiedostoa ei ole palvelimella"};
    public static final String[] error25Text = {"No attachments: kept in the inbox", "Ei liitteitä: tallennettu saapuneisiin"};
    public static final String[] error26Text = {"Authentication failed", "Tunnistautuminen epäonnistui"};
    public static final String[] error27Text = {"The account is not confirmed", "Tiliä ei ole vahvistettu"};
    public static final String[] error28Text = {"No such user", "Käyttäjää ei löydy"};
    public static final String[] error29Text = {"The messages server refused the login", "Viestipalvelin hylkäsi kirjautumisen"};
    /**
     * The example in parentheses matches the one in the phone label of registerLabels.
     */
    public static final String[] error30Text = {"Give the phone number in international format (+358...)", "Anna puhelinnumero kansainvälisessä muodossa (+358...)"};
    public static final String[] error31Text = {"The username has unsupported characters", "Käyttäjätunnuksessa on merkkejä, joita ei tueta"};
    public static final String[] error32Text = {"The service is unavailable", "Palvelu ei ole käytettävissä"};
}
