package com.evrofen.lib.holodialog;

public final class R {

    public static final class color {
        public static final int dialog_button_focused = 2131099654;
        public static final int dialog_button_normal = 2131099652;
        public static final int dialog_button_pressed = 2131099653;
        public static final int dialog_button_separator = 2131099655;
        public static final int dialog_button_text = 2131099651;
        public static final int dialog_message_text = 2131099648;
        public static final int dialog_title_separator = 2131099650;
        public static final int dialog_title_text = 2131099649;
    }

    public static final class dimen {
        public static final int grid_1 = 2131165184;
        public static final int grid_10 = 2131165193;
        public static final int grid_11 = 2131165194;
        public static final int grid_12 = 2131165195;
        public static final int grid_13 = 2131165196;
        public static final int grid_14 = 2131165197;
        public static final int grid_15 = 2131165198;
        public static final int grid_16 = 2131165199;
        public static final int grid_17 = 2131165200;
        public static final int grid_18 = 2131165201;
        public static final int grid_2 = 2131165185;
        public static final int grid_20 = 2131165202;
        public static final int grid_26 = 2131165203;
        public static final int grid_27 = 2131165204;
        public static final int grid_28 = 2131165205;
        public static final int grid_3 = 2131165186;
        public static final int grid_4 = 2131165187;
        public static final int grid_43 = 2131165206;
        public static final int grid_44 = 2131165207;
        public static final int grid_45 = 2131165208;
        public static final int grid_46 = 2131165209;
        public static final int grid_5 = 2131165188;
        public static final int grid_55 = 2131165210;
        public static final int grid_57 = 2131165211;
        public static final int grid_58 = 2131165212;
        public static final int grid_6 = 2131165189;
        public static final int grid_7 = 2131165190;
        public static final int grid_8 = 2131165191;
        public static final int grid_9 = 2131165192;
        public static final int grid_90 = 2131165213;
    }

    public static final class drawable {
        public static final int abs__dialog_full_holo_dark = 2130837556;
        public static final int abs__dialog_full_holo_light = 2130837557;
        public static final int dialog_bg = 2130837777;
        public static final int dialog_button = 2130837778;
        public static final int dialog_button_focused = 2130837779;
        public static final int dialog_button_normal = 2130837780;
        public static final int dialog_button_pressed = 2130837781;
        public static final int dialog_button_separator = 2130837782;
        public static final int dialog_title_separator = 2130837783;
    }

    public static final class id {
        public static final int sdl__button_panel = 2131361970;
        public static final int sdl__contentPanel = 2131361976;
        public static final int sdl__customPanel = 2131361972;
        public static final int sdl__datepicker = 2131361974;
        public static final int sdl__listview = 2131361975;
        public static final int sdl__custom = 2131361973;
        public static final int dialog_button_panel = 2131361971;
        public static final int sdl__titleDivider = 2131361979;
        public static final int sdl__title = 2131361978;
        public static final int sdl__message = 2131361977;
        public static final int sdl__content = 2131361980;
    }

    public static final class layout {
        public static final int dialog_part_button = 2130903070;
        public static final int dialog_part_button_panel = 2130903071;
        public static final int dialog_part_button_separator = 2130903072;
        public static final int dialog_part_custom = 2130903073;
        public static final int dialog_part_datepicker = 2130903074;
        public static final int dialog_part_list = 2130903075;
        public static final int dialog_part_message = 2130903076;
        public static final int dialog_part_title = 2130903077;
    }

    public static final class string {
        public static final int dialog_close = 2131230720;
    }

    public static final class style {
        public static final int SDL = 2131296256;
        public static final int SDL_Dialog_Light = 2131296257;
        public static final int SDL_Dialog = 2131296258;
        public static final int SDL_Group = 2131296259;
        public static final int SDL_Group_ButtonPanel = 2131296260;
        public static final int SDL_Group_Content = 2131296261;
        public static final int SDL_Group_Horizontal = 2131296262;
        public static final int SDL_Group_Horizontal_ButtonPanel = 2131296263;
        public static final int SDL_Group_Wrap = 2131296264;
        public static final int SDL_HorizontalSeparator = 2131296265;
        public static final int SDL_ButtonSeparator = 2131296266;
        public static final int SDL_TitleSeparator = 2131296267;
        public static final int SDL_Button = 2131296268;
        public static final int SDL_DatePicker = 2131296269;
        public static final int SDL_ListView = 2131296270;
        public static final int SDL_TextView = 2131296271;
        public static final int SDL_TextView_Message = 2131296272;
        public static final int SDL_TextView_Title = 2131296273;
    }
}
