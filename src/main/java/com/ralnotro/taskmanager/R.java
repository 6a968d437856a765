package com.ralnotro.taskmanager;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int appwidget_focused=0x7f050001;
        public static final int appwidget_pressed=0x7f050000;
    }
    public static final class dimen {
        public static final int main_header_margin=0x7f060000;
        public static final int main_header_text_margin=0x7f060001;
        public static final int widget_margin=0x7f060002;
        public static final int widget_margin_inside=0x7f060003;
    }
    public static final class drawable {
        public static final int appwidget_button=0x7f020000;
        public static final int appwidget_dark_drawable=0x7f020001;
        public static final int appwidget_dark_progress_bar_background=0x7f020002;
        public static final int appwidget_light_drawable=0x7f020003;
        public static final int appwidget_light_progress_bar_background=0x7f020004;
        public static final int appwidget_normal_preview=0x7f020005;
        public static final int appwidget_small_preview=0x7f020006;
        public static final int ic_action_about_dark=0x7f020007;
        public static final int ic_action_about_light=0x7f020008;
        public static final int ic_action_discard=0x7f020009;
        public static final int ic_action_refresh=0x7f02000a;
        public static final int ic_launcher=0x7f02000b;
        public static final int ic_notification=0x7f02000c;
    }
    public static final class layout {
        public static final int appwidget_normal_dark=0x7f030000;
        public static final int appwidget_normal_light=0x7f030001;
        public static final int appwidget_small_dark=0x7f030002;
        public static final int appwidget_small_light=0x7f030003;
        public static final int list=0x7f030004;
        public static final int list_dialog=0x7f030005;
        public static final int list_header=0x7f030006;
    }
    public static final class plurals {
        public static final int plurals_processes=0x7f080000;
        public static final int plurals_services=0x7f080001;
    }
    public static final class string {
        public static final int caption=0x7f070000;
        public static final int dialog_button_no=0x7f07002d;
        public static final int dialog_button_stop=0x7f07002e;
        public static final int dialog_button_yes=0x7f07002c;
        public static final int dialog_caption_confirmation=0x7f070026;
        public static final int dialog_message_clearall=0x7f07002b;
        public static final int dialog_message_clearexcluded=0x7f070027;
        public static final int dialog_message_clearmemory=0x7f070029;
        public static final int dialog_message_forcestop=0x7f07002a;
        public static final int dialog_message_stopexcluded=0x7f070028;
        public static final int divider_title_1=0x7f070001;
        public static final int divider_title_2=0x7f070002;
        public static final int divider_title_3=0x7f070003;
        public static final int divider_title_4=0x7f070004;
        public static final int divider_title_5=0x7f070005;
        public static final int help_info_1=0x7f07005f;
        public static final int help_info_1a=0x7f070060;
        public static final int help_info_2=0x7f070061;
        public static final int help_info_2a=0x7f070062;
        public static final int help_info_3=0x7f070063;
        public static final int help_info_3a=0x7f070064;
        public static final int help_info_4=0x7f070065;
        public static final int help_info_4a=0x7f070066;
        public static final int help_info_5=0x7f070067;
        public static final int help_info_5a=0x7f070068;
        public static final int help_info_6=0x7f070069;
        public static final int help_info_6a=0x7f07006a;
        public static final int help_info_7=0x7f07006b;
        public static final int help_info_7a=0x7f07006c;
        public static final int menu_about=0x7f070015;
        public static final int menu_clearactive=0x7f07001c;
        public static final int menu_clearall=0x7f07001e;
        public static final int menu_clearhistory=0x7f07001b;
        public static final int menu_clearignore=0x7f07001d;
        public static final int menu_exclude=0x7f070013;
        public static final int menu_expand=0x7f070011;
        public static final int menu_history=0x7f070018;
        public static final int menu_include=0x7f070014;
        public static final int menu_information=0x7f070019;
        public static final int menu_refresh=0x7f070017;
        public static final int menu_settings=0x7f07001a;
        public static final int menu_status=0x7f070016;
        public static final int menu_stop=0x7f070012;
        public static final int settings_category_appearance=0x7f070032;
        public static final int settings_category_general=0x7f07002f;
        public static final int settings_category_others=0x7f070033;
        public static final int settings_category_processess=0x7f070030;
        public static final int settings_category_superuser=0x7f070031;
        public static final int settings_preference_about=0x7f07005d;
        public static final int settings_preference_about_description=0x7f07005e;
        public static final int settings_preference_appwidgetstyle=0x7f070055;
        public static final int settings_preference_appwidgetstyle_description=0x7f070056;
        public static final int settings_preference_appwidgetstyle_text_0=0x7f070057;
        public static final int settings_preference_appwidgetstyle_text_1=0x7f070058;
        public static final int settings_preference_appwidgettransparency=0x7f070053;
        public static final int settings_preference_appwidgettransparency_description=0x7f070054;
        public static final int settings_preference_clickaction=0x7f070040;
        public static final int settings_preference_clickaction_description=0x7f070041;
        public static final int settings_preference_clickaction_text_0=0x7f070042;
        public static final int settings_preference_closeafterkill=0x7f070034;
        public static final int settings_preference_closeafterkill_description=0x7f070035;
        public static final int settings_preference_feedback=0x7f070059;
        public static final int settings_preference_feedback_description=0x7f07005a;
        public static final int settings_preference_forcestop=0x7f07004d;
        public static final int settings_preference_forcestop_description=0x7f07004e;
        public static final int settings_preference_freebeforesleep=0x7f070038;
        public static final int settings_preference_freebeforesleep_description=0x7f070039;
        public static final int settings_preference_ignoreactive=0x7f07003a;
        public static final int settings_preference_ignoreactive_description=0x7f07003b;
        public static final int settings_preference_listexceptions=0x7f070047;
        public static final int settings_preference_listexceptions_description=0x7f070048;
        public static final int settings_preference_loadicons=0x7f070045;
        public static final int settings_preference_loadicons_description=0x7f070046;
        public static final int settings_preference_localization=0x7f07005b;
        public static final int settings_preference_localization_description=0x7f07005c;
        public static final int settings_preference_showads=0x7f07003c;
        public static final int settings_preference_showads_description=0x7f07003d;
        public static final int settings_preference_showexcluded=0x7f070043;
        public static final int settings_preference_showexcluded_description=0x7f070044;
        public static final int settings_preference_showfreememory=0x7f070036;
        public static final int settings_preference_showfreememory_description=0x7f070037;
        public static final int settings_preference_shownotification=0x7f070051;
        public static final int settings_preference_shownotification_description=0x7f070052;
        public static final int settings_preference_showprocessmemory=0x7f07003e;
        public static final int settings_preference_showprocessmemory_description=0x7f07003f;
        public static final int settings_preference_stopclear=0x7f07004f;
        public static final int settings_preference_stopclear_description=0x7f070050;
        public static final int settings_preference_stopservices=0x7f07004b;
        public static final int settings_preference_stopservices_description=0x7f07004c;
        public static final int settings_preference_useroot=0x7f070049;
        public static final int settings_preference_useroot_description=0x7f07004a;
        public static final int status_installdate=0x7f070023;
        public static final int status_process=0x7f070020;
        public static final int status_service=0x7f070021;
        public static final int status_systemapp=0x7f070025;
        public static final int status_task=0x7f070022;
        public static final int status_title=0x7f07001f;
        public static final int status_updatedate=0x7f070024;
        public static final int text_clear=0x7f070007;
        public static final int text_cleared=0x7f070008;
        public static final int text_emptyhistory=0x7f07000d;
        public static final int text_launched=0x7f070010;
        public static final int text_notfound=0x7f07000a;
        public static final int text_notification=0x7f07000c;
        public static final int text_notstarted=0x7f070009;
        public static final int text_root=0x7f07000b;
        public static final int text_summaryprocesses=0x7f07000e;
        public static final int text_summaryservices=0x7f07000f;
        public static final int text_value=0x7f070006;
    }
    public static final class style {
        public static final int ProgressBar=0x7f090001;
        public static final int ProgressBar_Dark=0x7f090002;
        public static final int ProgressBar_Light=0x7f090003;
        public static final int Theme=0x7f090000;
    }
    public static final class xml {
        public static final int appwidget_normal_provider=0x7f040000;
        public static final int appwidget_small_provider=0x7f040001;
    }
}
