package com.garretia.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int black = 0x7f050021;

    public static final int bottom_nav_color = 0x7f050022;

    public static final int doubao_accent = 0x7f05005a;

    public static final int doubao_ai_bubble = 0x7f05005b;

    public static final int doubao_bg = 0x7f05005c;

    public static final int doubao_card_bg = 0x7f05005d;

    public static final int doubao_card_border = 0x7f05005e;

    public static final int doubao_chat_bg = 0x7f05005f;

    public static final int doubao_divider = 0x7f050060;

    public static final int doubao_input_bg = 0x7f050061;

    public static final int doubao_text_hint = 0x7f050062;

    public static final int doubao_text_primary = 0x7f050063;

    public static final int doubao_text_secondary = 0x7f050064;

    public static final int doubao_topbar = 0x7f050065;

    public static final int doubao_voice_bg = 0x7f050066;

    public static final int ic_launcher_background = 0x7f05006d;

    public static final int light_gray_200 = 0x7f05006e;

    public static final int light_gray_300 = 0x7f05006f;

    public static final int light_gray_500 = 0x7f050070;

    public static final int light_gray_700 = 0x7f050071;

    public static final int purple_200 = 0x7f05024e;

    public static final int purple_500 = 0x7f05024f;

    public static final int purple_700 = 0x7f050250;

    public static final int teal_200 = 0x7f05025e;

    public static final int teal_700 = 0x7f05025f;

    public static final int white = 0x7f050265;
  }

  public static final class drawable {
    private drawable() {}

    public static final int app_avatar = 0x7f070055;

    public static final int avatar_rounded_bg = 0x7f070056;

    public static final int blur_background = 0x7f070059;

    public static final int btn_blue_rounded = 0x7f07005a;

    public static final int btn_dark_rounded = 0x7f07005f;

    public static final int bubble_blue = 0x7f070064;

    public static final int bubble_gray = 0x7f070065;

    public static final int button_primary = 0x7f070066;

    public static final int button_secondary = 0x7f070067;

    public static final int card_agent_bg = 0x7f070068;

    public static final int chip_bg = 0x7f070069;

    public static final int chip_selected_bg = 0x7f07006a;

    public static final int circle_bg = 0x7f07006b;

    public static final int circle_bg_blue = 0x7f07006c;

    public static final int circle_bg_light = 0x7f07006d;

    public static final int circle_bg_red = 0x7f07006e;

    public static final int circle_blue = 0x7f07006f;

    public static final int circle_dark = 0x7f070070;

    public static final int cloud_vector = 0x7f070071;

    public static final int cloud_vector2 = 0x7f070072;

    public static final int cloud_vector3 = 0x7f070073;

    public static final int dialog_background = 0x7f070079;

    public static final int dialog_rounded_bg = 0x7f07007a;

    public static final int drawer_avatar_bg = 0x7f07007b;

    public static final int edittext_background = 0x7f07007c;

    public static final int function_card_background = 0x7f07007d;

    public static final int function_tag_background = 0x7f07007e;

    public static final int ic_agent = 0x7f07007f;

    public static final int ic_arrow_right = 0x7f070080;

    public static final int ic_call = 0x7f070081;

    public static final int ic_camera_dark = 0x7f070082;

    public static final int ic_camera_light = 0x7f070083;

    public static final int ic_chat = 0x7f070084;

    public static final int ic_cloud = 0x7f070086;

    public static final int ic_create = 0x7f070087;

    public static final int ic_drawer_agent = 0x7f070088;

    public static final int ic_drawer_ai = 0x7f070089;

    public static final int ic_drawer_cloud = 0x7f07008a;

    public static final int ic_drawer_memory = 0x7f07008b;

    public static final int ic_drawer_newchat = 0x7f07008c;

    public static final int ic_drawer_theme = 0x7f07008d;

    public static final int ic_drawer_voice = 0x7f07008e;

    public static final int ic_empty_logo = 0x7f07008f;

    public static final int ic_end_call = 0x7f070090;

    public static final int ic_info = 0x7f070091;

    public static final int ic_keyboard_light = 0x7f070093;

    public static final int ic_menu = 0x7f070097;

    public static final int ic_mic_dark = 0x7f070098;

    public static final int ic_mic_light = 0x7f070099;

    public static final int ic_mic_white = 0x7f07009a;

    public static final int ic_person = 0x7f07009f;

    public static final int ic_search = 0x7f0700a0;

    public static final int ic_settings = 0x7f0700a1;

    public static final int ic_sound_off = 0x7f0700a2;

    public static final int ic_sound_on = 0x7f0700a3;

    public static final int input_background = 0x7f0700a4;

    public static final int message_ai_background = 0x7f0700b7;

    public static final int message_user_background = 0x7f0700b8;

    public static final int reference_doll = 0x7f0700d0;

    public static final int round_rect_blue = 0x7f0700d1;

    public static final int round_rect_gray = 0x7f0700d2;

    public static final int rounded_about_bg = 0x7f0700d3;

    public static final int search_bg = 0x7f0700d4;

    public static final int update_progress_bar = 0x7f0700d9;

    public static final int user_avatar_default = 0x7f0700da;

    public static final int voice_button_background = 0x7f0700db;

    public static final int voice_circle_background = 0x7f0700dc;

    public static final int voice_circle_gradient = 0x7f0700dd;

    public static final int voice_circle_pressed = 0x7f0700de;

    public static final int voice_pill_background = 0x7f0700df;

    public static final int voice_pill_processing = 0x7f0700e0;

    public static final int voice_pill_recording = 0x7f0700e1;
  }

  public static final class id {
    private id() {}

    public static final int aboutChangelog = 0x7f08000e;

    public static final int aboutCheckUpdate = 0x7f08000f;

    public static final int aboutClose = 0x7f080010;

    public static final int aboutStatusText = 0x7f080011;

    public static final int aboutVersionText = 0x7f080012;

    public static final int accountManageRow = 0x7f080035;

    public static final int agentDesc = 0x7f08004d;

    public static final int agentIcon = 0x7f08004e;

    public static final int agentName = 0x7f08004f;

    public static final int agentRecyclerView = 0x7f080050;

    public static final int assistantName = 0x7f08005c;

    public static final int avatarDoll = 0x7f080062;

    public static final int avatarStyleRow = 0x7f080063;

    public static final int avatarStyleValue = 0x7f080064;

    public static final int avatarText = 0x7f080065;

    public static final int bottomInputRow = 0x7f08006d;

    public static final int bottomNavigation = 0x7f08006e;

    public static final int btnBack = 0x7f080073;

    public static final int btnCancelConfig = 0x7f080074;

    public static final int btnNewFolder = 0x7f080075;

    public static final int btnSaveConfig = 0x7f080076;

    public static final int btnSearch = 0x7f080077;

    public static final int btnTestConnection = 0x7f080078;

    public static final int btnUpload = 0x7f080079;

    public static final int bubbleBg = 0x7f08007a;

    public static final int bubbleText = 0x7f08007b;

    public static final int callButton = 0x7f08007e;

    public static final int callTimer = 0x7f080080;

    public static final int cameraToggle = 0x7f080081;

    public static final int cancelButton = 0x7f080082;

    public static final int cancelChangePasswordButton = 0x7f080083;

    public static final int cardAiCreate = 0x7f080085;

    public static final int cardPhotoAnimate = 0x7f080086;

    public static final int cardRecallCall = 0x7f080087;

    public static final int categoryContainer = 0x7f080089;

    public static final int categoryFrame = 0x7f08008a;

    public static final int chatContainer = 0x7f080091;

    public static final int chatRecyclerView = 0x7f080092;

    public static final int chatScrollView = 0x7f080093;

    public static final int codeInput = 0x7f0800a2;

    public static final int codeInputLayout = 0x7f0800a3;

    public static final int confirmButton = 0x7f0800a6;

    public static final int confirmChangePasswordButton = 0x7f0800a7;

    public static final int confirmPasswordInput = 0x7f0800a8;

    public static final int contentAgent = 0x7f0800ad;

    public static final int contentContainer = 0x7f0800ae;

    public static final int contentFavorites = 0x7f0800af;

    public static final int contentPrivate = 0x7f0800b1;

    public static final int contentWorks = 0x7f0800b2;

    public static final int conversationRecyclerView = 0x7f0800b5;

    public static final int conversationTitle = 0x7f0800b6;

    public static final int createAgentButton = 0x7f0800ba;

    public static final int creatorText = 0x7f0800bb;

    public static final int currentSelectionText = 0x7f0800bc;

    public static final int dialogTitle = 0x7f0800cd;

    public static final int downloadProgressBar = 0x7f0800d6;

    public static final int downloadProgressText = 0x7f0800d7;

    public static final int downloadStatusText = 0x7f0800d8;

    public static final int drawerAICreate = 0x7f0800e1;

    public static final int drawerAbout = 0x7f0800e2;

    public static final int drawerAccountManage = 0x7f0800e3;

    public static final int drawerAgents = 0x7f0800e4;

    public static final int drawerAvatar = 0x7f0800e5;

    public static final int drawerCache = 0x7f0800e6;

    public static final int drawerCacheSize = 0x7f0800e7;

    public static final int drawerCloud = 0x7f0800e8;

    public static final int drawerDevices = 0x7f0800e9;

    public static final int drawerImage = 0x7f0800ea;

    public static final int drawerLayout = 0x7f0800eb;

    public static final int drawerLogout = 0x7f0800ec;

    public static final int drawerMemory = 0x7f0800ed;

    public static final int drawerMenu = 0x7f0800ee;

    public static final int drawerMinorMode = 0x7f0800ef;

    public static final int drawerMinorSwitch = 0x7f0800f0;

    public static final int drawerNewTopic = 0x7f0800f1;

    public static final int drawerNickname = 0x7f0800f2;

    public static final int drawerOfficialSite = 0x7f0800f3;

    public static final int drawerOrders = 0x7f0800f4;

    public static final int drawerPrivacy = 0x7f0800f5;

    public static final int drawerSessionList = 0x7f0800f6;

    public static final int drawerShowVideo = 0x7f0800f7;

    public static final int drawerSwitchAccount = 0x7f0800f8;

    public static final int drawerUserId = 0x7f0800f9;

    public static final int drawerVersion = 0x7f0800fa;

    public static final int drawerVideoSwitch = 0x7f0800fb;

    public static final int drawerVoice = 0x7f0800fc;

    public static final int editProfile = 0x7f080102;

    public static final int emptyChatView = 0x7f080105;

    public static final int emptyHint = 0x7f080106;

    public static final int emptyState = 0x7f080107;

    public static final int endCallButton = 0x7f080109;

    public static final int etWebDavPassword = 0x7f08010d;

    public static final int etWebDavRoot = 0x7f08010e;

    public static final int etWebDavUrl = 0x7f08010f;

    public static final int etWebDavUsername = 0x7f080110;

    public static final int fileRecyclerView = 0x7f080115;

    public static final int fontBgRow = 0x7f08011e;

    public static final int forgotPasswordText = 0x7f080120;

    public static final int fragmentContainer = 0x7f080121;

    public static final int functionTagsContainer = 0x7f080124;

    public static final int functionTagsLayout = 0x7f080125;

    public static final int genPanel = 0x7f080126;

    public static final int generateBtn = 0x7f080127;

    public static final int inputPanel = 0x7f080140;

    public static final int lastMessage = 0x7f080148;

    public static final int loginButton = 0x7f080152;

    public static final int loginCodeInput = 0x7f080153;

    public static final int loginCodePanel = 0x7f080154;

    public static final int loginCodeStatus = 0x7f080155;

    public static final int loginCodeSubmitBtn = 0x7f080156;

    public static final int loginEmailInput = 0x7f080157;

    public static final int loginPanel = 0x7f080158;

    public static final int loginPasswordPanel = 0x7f080159;

    public static final int loginPwdInput = 0x7f08015a;

    public static final int loginPwdSubmitBtn = 0x7f08015b;

    public static final int loginSendCodeBtn = 0x7f08015c;

    public static final int loginUserInput = 0x7f08015d;

    public static final int loginViaCode = 0x7f08015e;

    public static final int loginViaPassword = 0x7f08015f;

    public static final int logoutButton = 0x7f080160;

    public static final int memoryRow = 0x7f080177;

    public static final int memoryStatus = 0x7f080178;

    public static final int memorySwitch = 0x7f080179;

    public static final int menuButton = 0x7f08017a;

    public static final int messageInput = 0x7f08017c;

    public static final int messageText = 0x7f08017d;

    public static final int micStatusText = 0x7f08017e;

    public static final int micToggle = 0x7f08017f;

    public static final int minorModeRow = 0x7f080182;

    public static final int mode2x = 0x7f080183;

    public static final int mode4x = 0x7f080184;

    public static final int modeEnhance = 0x7f080185;

    public static final int modelSelector = 0x7f080186;

    public static final int modelSpinner = 0x7f080187;

    public static final int nav_agent = 0x7f0801a7;

    public static final int nav_chat = 0x7f0801a8;

    public static final int nav_cloud = 0x7f0801a9;

    public static final int nav_create = 0x7f0801aa;

    public static final int nav_profile = 0x7f0801ab;

    public static final int newChatIcon = 0x7f0801b6;

    public static final int newPasswordInput = 0x7f0801b7;

    public static final int newTopicRow = 0x7f0801b8;

    public static final int oldPasswordInput = 0x7f0801c2;

    public static final int passwordInput = 0x7f0801ce;

    public static final int passwordInputLayout = 0x7f0801cf;

    public static final int phoneInput = 0x7f0801d5;

    public static final int phoneInputLayout = 0x7f0801d6;

    public static final int phoneText = 0x7f0801d7;

    public static final int playButton = 0x7f0801d9;

    public static final int processBtn = 0x7f0801dc;

    public static final int profileHeader = 0x7f0801dd;

    public static final int promptInput = 0x7f0801e0;

    public static final int providerSpinner = 0x7f0801e1;

    public static final int regCodeInput = 0x7f0801e5;

    public static final int regEmailInput = 0x7f0801e6;

    public static final int regEmailStatus = 0x7f0801e7;

    public static final int regSendCodeBtn = 0x7f0801e8;

    public static final int regSubmitBtn = 0x7f0801e9;

    public static final int registerButton = 0x7f0801ea;

    public static final int registerPanel = 0x7f0801eb;

    public static final int resetButton = 0x7f0801ec;

    public static final int resultTextView = 0x7f0801ed;

    public static final int searchChatRow = 0x7f0801ff;

    public static final int searchIcon = 0x7f080200;

    public static final int searchInput = 0x7f080201;

    public static final int sendCodeButton = 0x7f08020f;

    public static final int sessionDelete = 0x7f080210;

    public static final int sessionTitle = 0x7f080211;

    public static final int settingsAvatar = 0x7f080212;

    public static final int settingsCloseBtn = 0x7f080213;

    public static final int settingsLink = 0x7f080214;

    public static final int settingsUserId = 0x7f080215;

    public static final int settingsUserName = 0x7f080216;

    public static final int sizeHorizontal = 0x7f08021e;

    public static final int sizeSquare = 0x7f08021f;

    public static final int sizeVertical = 0x7f080220;

    public static final int soundToggleButton = 0x7f080228;

    public static final int spectrumView = 0x7f08022c;

    public static final int startNewChatButton = 0x7f080239;

    public static final int statusText = 0x7f08023e;

    public static final int tabAgent = 0x7f080244;

    public static final int tabBar = 0x7f080245;

    public static final int tabFavorites = 0x7f080246;

    public static final int tabGen = 0x7f080247;

    public static final int tabIndicator = 0x7f080248;

    public static final int tabLogin = 0x7f080249;

    public static final int tabPrivate = 0x7f08024b;

    public static final int tabRegister = 0x7f08024c;

    public static final int tabUpscale = 0x7f08024d;

    public static final int tabWorks = 0x7f08024e;

    public static final int tagCall = 0x7f08024f;

    public static final int tagCreate = 0x7f080250;

    public static final int tagNewChat = 0x7f080251;

    public static final int tagQuick = 0x7f080252;

    public static final int tagShopping = 0x7f080253;

    public static final int taskActions = 0x7f080261;

    public static final int taskCloudBtn = 0x7f080262;

    public static final int taskErrorIcon = 0x7f080263;

    public static final int taskMeta = 0x7f080264;

    public static final int taskProgress = 0x7f080265;

    public static final int taskPrompt = 0x7f080266;

    public static final int taskRecyclerView = 0x7f080267;

    public static final int taskStatus = 0x7f080268;

    public static final int taskThumb = 0x7f080269;

    public static final int taskViewBtn = 0x7f08026a;

    public static final int textModeToggle = 0x7f080272;

    public static final int thumbContainer = 0x7f080280;

    public static final int timeText = 0x7f080282;

    public static final int titleBar = 0x7f080284;

    public static final int titleTextView = 0x7f080286;

    public static final int topBar = 0x7f08028a;

    public static final int tvCurrentPath = 0x7f080295;

    public static final int tvLoading = 0x7f080296;

    public static final int updateChangelog = 0x7f08029b;

    public static final int updateDetailText = 0x7f08029c;

    public static final int updateDownload = 0x7f08029d;

    public static final int updateLater = 0x7f08029e;

    public static final int updateProgressBar = 0x7f08029f;

    public static final int updateStatusText = 0x7f0802a0;

    public static final int updateTitle = 0x7f0802a1;

    public static final int updateVersion = 0x7f0802a2;

    public static final int uploadArea = 0x7f0802a3;

    public static final int upscaleMode = 0x7f0802a4;

    public static final int upscaleModeGroup = 0x7f0802a5;

    public static final int upscalePanel = 0x7f0802a6;

    public static final int upscalePreview = 0x7f0802a7;

    public static final int upscaleProgress = 0x7f0802a8;

    public static final int upscaleStatus = 0x7f0802a9;

    public static final int upscaleTaskRecyclerView = 0x7f0802aa;

    public static final int upscaleThumb = 0x7f0802ab;

    public static final int userAvatar = 0x7f0802ad;

    public static final int userCount = 0x7f0802ae;

    public static final int userIdText = 0x7f0802af;

    public static final int userName = 0x7f0802b0;

    public static final int usernameInput = 0x7f0802b1;

    public static final int usernameInputLayout = 0x7f0802b2;

    public static final int verifyButton = 0x7f0802b3;

    public static final int voiceButton = 0x7f0802bc;

    public static final int voiceModeToggle = 0x7f0802bd;

    public static final int voiceSpinner = 0x7f0802be;

    public static final int wave1 = 0x7f0802bf;

    public static final int wave2 = 0x7f0802c0;

    public static final int wave3 = 0x7f0802c1;

    public static final int wave4 = 0x7f0802c2;

    public static final int wave5 = 0x7f0802c3;

    public static final int waveformContainer = 0x7f0802c4;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_cloud_drive = 0x7f0b001c;

    public static final int activity_home = 0x7f0b001d;

    public static final int activity_main = 0x7f0b001e;

    public static final int activity_search = 0x7f0b001f;

    public static final int activity_update_apply = 0x7f0b0020;

    public static final int activity_voice_call = 0x7f0b0021;

    public static final int activity_voice_recognition = 0x7f0b0022;

    public static final int dialog_about = 0x7f0b0033;

    public static final int dialog_change_password = 0x7f0b0034;

    public static final int dialog_download_progress = 0x7f0b0035;

    public static final int dialog_login = 0x7f0b0036;

    public static final int dialog_model_settings = 0x7f0b0037;

    public static final int dialog_register = 0x7f0b0038;

    public static final int dialog_reset_password = 0x7f0b0039;

    public static final int dialog_settings = 0x7f0b003a;

    public static final int dialog_update = 0x7f0b003b;

    public static final int dialog_user_info = 0x7f0b003c;

    public static final int dialog_voice_settings = 0x7f0b003d;

    public static final int dialog_webdav_config = 0x7f0b003e;

    public static final int drawer_menu = 0x7f0b003f;

    public static final int fragment_agent = 0x7f0b0040;

    public static final int fragment_conversation_list = 0x7f0b0041;

    public static final int fragment_create = 0x7f0b0042;

    public static final int fragment_phone_login = 0x7f0b0043;

    public static final int fragment_profile = 0x7f0b0044;

    public static final int fragment_username_login = 0x7f0b0045;

    public static final int item_agent = 0x7f0b0046;

    public static final int item_chat_bubble = 0x7f0b0047;

    public static final int item_conversation = 0x7f0b0048;

    public static final int item_gen_task = 0x7f0b0049;

    public static final int item_message = 0x7f0b004a;

    public static final int item_session = 0x7f0b004b;

    public static final int item_upscale_task = 0x7f0b004c;
  }

  public static final class menu {
    private menu() {}

    public static final int bottom_nav_menu = 0x7f0c0000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f0d0000;

    public static final int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f0f001c;
  }

  public static final class style {
    private style() {}

    public static final int Base_Theme_GarreTia = 0x7f10005a;

    public static final int Theme_GarreTia = 0x7f1001f5;
  }

  public static final class xml {
    private xml() {}

    public static final int backup_rules = 0x7f120000;

    public static final int data_extraction_rules = 0x7f120001;

    public static final int file_paths = 0x7f120002;

    public static final int network_security_config = 0x7f120003;
  }
}
