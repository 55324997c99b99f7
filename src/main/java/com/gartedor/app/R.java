package com.gartedor.app;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 2131099673;
        public static int bg_gray = 2131099682;
        public static int blue_light = 2131099684;
        public static int card_bg = 2131099693;
        public static int divider = 2131099740;
        public static int green = 2131099745;
        public static int green_light = 2131099746;
        public static int orange = 2131100375;
        public static int primary = 2131100376;
        public static int primary_dark = 2131100377;
        public static int red = 2131100386;
        public static int red_light = 2131100387;
        public static int tab_normal = 2131100400;
        public static int text_hint = 2131100401;
        public static int text_primary = 2131100402;
        public static int text_secondary = 2131100403;
        public static int white = 2131100406;
        private color() {}
    }

    public static final class drawable {
        public static int bg_amount_blue = 2131230841;
        public static int bg_amount_green = 2131230842;
        public static int bg_amount_red = 2131230843;
        public static int bg_blue_circle = 2131230844;
        public static int bg_blue_light_btn = 2131230845;
        public static int bg_btn_danger = 2131230846;
        public static int bg_btn_outline = 2131230847;
        public static int bg_btn_primary = 2131230848;
        public static int bg_card = 2131230849;
        public static int bg_card_alt = 2131230850;
        public static int bg_card_top = 2131230851;
        public static int bg_export_material = 2131230852;
        public static int bg_input = 2131230853;
        public static int bg_red_circle = 2131230854;
        public static int bg_red_light_btn = 2131230855;
        public static int bg_tab_indicator = 2131230856;
        public static int bg_tab_item = 2131230857;
        public static int bg_tag_blue = 2131230858;
        public static int bg_tag_green = 2131230859;
        public static int bg_tag_red = 2131230860;
        public static int bg_time_chip = 2131230861;
        private drawable() {}
    }

    public static final class id {
        /** 新增物料 */
        public static int btnAddMaterial = 2131296344;
        /** 新增仓库 */
        public static int btnAddWarehouse = 2131296345;
        public static int btnBackup = 2131296346;
        public static int btnBorrowerUnit = 2131296347;
        public static int btnCheckUpdate = 2131296348;
        public static int btnCloudBackup = 2131296349;
        public static int btnDataManage = 2131296350;
        public static int btnDelete = 2131296351;
        public static int btnDeleteBatch = 2131296352;
        public static int btnDetail = 2131296353;
        public static int btnEdit = 2131296354;
        public static int btnExportCsv = 2131296355;
        public static int btnExportExcel = 2131296356;
        public static int btnExportMaterial = 2131296357;
        public static int btnHistory = 2131296358;
        public static int btnImport = 2131296359;
        public static int btnIn = 2131296360;
        public static int btnLedger = 2131296361;
        public static int btnLend = 2131296362;
        public static int btnMemo = 2131296363;
        public static int btnNewTake = 2131296364;
        public static int btnNow = 2131296365;
        public static int btnOut = 2131296366;
        /** 隐私锁入口按钮 */
        public static int btnPrivacyLock = 2131296367;
        public static int btnResetSample = 2131296368;
        public static int btnRestore = 2131296369;
        public static int btnReturn = 2131296370;
        public static int btnSave = 2131296371;
        public static int btnSaveBatch = 2131296372;
        public static int btnSaveSettings = 2131296373;
        public static int btnScrap = 2131296374;
        public static int btnStocktake = 2131296375;
        public static int btnTabMaterial = 2131296376;
        public static int btnTabWarehouse = 2131296377;
        public static int btnTransfer = 2131296378;
        public static int btnTrendFull = 2131296379;
        public static int cbMailSsl = 2131296382;
        public static int chartHome = 2131296390;
        public static int etActualQty = 2131296449;
        public static int etBorrower = 2131296450;
        public static int etCompanyName = 2131296451;
        public static int etDefaultOperator = 2131296452;
        public static int etMailPassword = 2131296453;
        public static int etMailPort = 2131296454;
        public static int etMailSmtp = 2131296455;
        public static int etMailTo = 2131296456;
        public static int etMailUser = 2131296457;
        public static int etMat = 2131296458;
        public static int etNote = 2131296459;
        public static int etOperator = 2131296460;
        public static int etQty = 2131296461;
        public static int etSearch = 2131296462;
        public static int etSearchAll = 2131296463;
        public static int etSearchOpen = 2131296464;
        public static int etTime = 2131296465;
        public static int etUnit = 2131296466;
        public static int fragmentContainer = 2131296488;
        public static int layoutNewControls = 2131296519;
        public static int listAll = 2131296526;
        public static int listItems = 2131296527;
        public static int listLedger = 2131296528;
        public static int listMaterial = 2131296529;
        public static int listOpen = 2131296531;
        public static int listTake = 2131296532;
        public static int listWarehouse = 2131296533;
        public static int pageAll = 2131296627;
        public static int pageLend = 2131296628;
        public static int pageOpen = 2131296629;
        public static int rbAll = 2131296648;
        public static int rbMulti = 2131296649;
        public static int rbSingle = 2131296650;
        public static int rgTakeMode = 2131296654;
        public static int rowIn = 2131296660;
        public static int rowOut = 2131296661;
        public static int rowRecipientStats = 2131296662;
        public static int rowScrap = 2131296663;
        public static int rowSearchInventory = 2131296664;
        public static int rowSearchLedger = 2131296665;
        public static int rowSearchMaterial = 2131296666;
        public static int rowSearchRecipient = 2131296667;
        public static int rowSearchUnit = 2131296668;
        public static int rowToolLoan = 2131296669;
        public static int rowTransfer = 2131296670;
        public static int rowWarn = 2131296671;
        public static int scrollRoot = 2131296681;
        public static int sectionMaterial = 2131296694;
        public static int sectionWarehouse = 2131296695;
        public static int spWh = 2131296710;
        public static int swMailEnabled = 2131296732;
        public static int t1 = 2131296733;
        public static int t2 = 2131296734;
        public static int tabAdjust = 2131296735;
        public static int tabAll = 2131296736;
        public static int tabBiz = 2131296737;
        public static int tabHome = 2131296738;
        public static int tabIn = 2131296739;
        public static int tabLedger = 2131296740;
        public static int tabLend = 2131296741;
        public static int tabMaterial = 2131296742;
        public static int tabOpen = 2131296744;
        public static int tabOut = 2131296745;
        public static int tabTake = 2131296746;
        public static int tabTool = 2131296747;
        public static int tvAvailQty = 2131296793;
        public static int tvBatchDate = 2131296794;
        public static int tvBatchStatus = 2131296795;
        public static int tvBatchSummary = 2131296796;
        public static int tvBatchTitle = 2131296797;
        public static int tvDbStatus = 2131296798;
        public static int tvDefaultWh = 2131296799;
        public static int tvDiff = 2131296800;
        public static int tvEmpty = 2131296801;
        public static int tvEmptyAll = 2131296802;
        public static int tvEmptyOpen = 2131296803;
        public static int tvError = 2131296804;
        public static int tvExit = 2131296805;
        public static int tvHomeUser = 2131296806;
        public static int tvInfo = 2131296807;
        public static int tvLentQty = 2131296808;
        public static int tvLine1 = 2131296809;
        public static int tvLine2 = 2131296810;
        public static int tvLoc = 2131296811;
        public static int tvLocation = 2131296812;
        public static int tvLog = 2131296813;
        public static int tvMatInfo = 2131296814;
        public static int tvMaterialArchiveTitle = 2131296815;
        public static int tvMaterialCode = 2131296816;
        public static int tvMaterialCount = 2131296817;
        public static int tvMaterialName = 2131296818;
        public static int tvMultiWh = 2131296819;
        public static int tvName = 2131296820;
        public static int tvPrice = 2131296821;
        public static int tvPriceLabel = 2131296822;
        public static int tvQty = 2131296823;
        public static int tvRemain = 2131296824;
        public static int tvRemainQty = 2131296825;
        public static int tvRetQty = 2131296826;
        public static int tvSpec = 2131296827;
        public static int tvStatus = 2131296828;
        public static int tvSystemQty = 2131296829;
        public static int tvTakeDate = 2131296830;
        public static int tvTakeDiff = 2131296831;
        public static int tvTakeOp = 2131296832;
        public static int tvTakeStatus = 2131296833;
        public static int tvTakeTitle = 2131296834;
        public static int tvTakeWarehouse = 2131296835;
        public static int tvTime = 2131296836;
        public static int tvTitle = 2131296837;
        public static int tvTodayIn = 2131296838;
        public static int tvTodayOut = 2131296839;
        public static int tvToolbarTitle = 2131296840;
        public static int tvTotalStock = 2131296841;
        public static int tvUnit = 2131296842;
        public static int tvUser = 2131296843;
        public static int tvVersion = 2131296844;
        public static int tvWarehouseArchiveTitle = 2131296845;
        public static int tvWarn = 2131296846;
        public static int webView = 2131296859;
        private id() {}
    }

    public static final class layout {
        public static int activity_backup_settings = 2131492892;
        public static int activity_main = 2131492893;
        public static int activity_pds_auth = 2131492894;
        public static int activity_stocktake = 2131492895;
        public static int activity_tool_loan = 2131492896;
        public static int fragment_biz = 2131492914;
        public static int fragment_home = 2131492915;
        public static int fragment_ledger = 2131492916;
        public static int fragment_material = 2131492917;
        public static int fragment_take = 2131492918;
        public static int row_ledger = 2131492976;
        public static int row_material = 2131492977;
        public static int row_take = 2131492978;
        public static int row_take_item = 2131492979;
        public static int row_take_order = 2131492980;
        /** 工具借还列表一行 */
        public static int row_tool_loan = 2131492981;
        public static int row_two = 2131492982;
        public static int row_warehouse = 2131492983;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        private mipmap() {}
    }

    public static final class raw {
        /** 更新日志 */
        public static int changelog = 2131755008;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131820572;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131886091;
        public static int BtnOutline = 2131886368;
        public static int BtnPrimary = 2131886369;
        public static int CardContainer = 2131886370;
        public static int SectionTitle = 2131886425;
        public static int StatLabel = 2131886488;
        public static int StatNumber = 2131886489;
        public static int ToolbarTitle = 2131886826;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int file_paths = 2132017153;
        private xml() {}
    }
}
