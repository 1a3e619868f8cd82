package com.ElnoNo.NetCAM;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

public final class CameraSettings {
   private static final String[] transformNames;
   private static final String[] compressionNames;
   private static final String[] deinterlaceIds;
   private static final String[] deinterlaceLabels;
   private static final String[] fileSaveIds;
   private static final String[] fileSaveLabels;
   private static final String[] fontIds;
   private static final String[] fontLabels;
   private static final String[] positionIds;
   private static final String[] positionLabels;
   private static final String[] policyIds;
   private static final String[] policyLabels;
   private CameraSetting autoMode;
   private CameraSetting forcedDisable;
   private CameraSetting forcedEnable;
   private CameraSetting colorBars;
   private CameraSetting deinterlace;
   private CameraSetting brightness;
   private CameraSetting contrast;
   private CameraSetting grid;
   private CameraSetting hue;
   private CameraSetting jpegOptimize;
   private CameraSetting jpegQuality;
   private CameraSetting compression;
   private CameraSetting ezbtFileSize;
   private CameraSetting ezbtCscan;
   private CameraSetting ezbtIscan;
   private CameraSetting ezbtSscan;
   private CameraSetting ezbtLastBand;
   private CameraSetting ezbtLastBitplane;
   private CameraSetting ezbtZscan;
   private CameraSetting ezbtVscan;
   private CameraSetting ezbtRscan;
   private CameraSetting ezbtXscan;
   private CameraSetting ezbtTransform;
   private CameraSetting ezbtNbands;
   private CameraSetting ezbtMaxK;
   private CameraSetting ezbtFlat;
   private CameraSetting ezbtBlockTree;
   private CameraSetting ezbtStatK;
   private CameraSetting ezbtMinK;
   private CameraSetting ezbtDeep;
   private CameraSetting ezkFileSize;
   private CameraSetting ezkNbands;
   private CameraSetting ezkStartK;
   private CameraSetting ezkMaxK;
   private CameraSetting ezkDepth;
   private CameraSetting ezkPscan;
   private CameraSetting ezkRecursive;
   private CameraSetting ezkQscan;
   private CameraSetting ezkRscan;
   private CameraSetting ezkThreshold;
   private CameraSetting ezkTransform;
   private CameraSetting ezkVarDepth;
   private CameraSetting fileSave;
   private CameraSetting fileSavePastSecs;
   private CameraSetting fileSaveSecs;
   private CameraSetting maxUse;
   private CameraSetting minFree;
   private CameraSetting motion;
   private CameraSetting motionDcFilter;
   private CameraSetting motionFilter;
   private CameraSetting motionHblock;
   private CameraSetting motionLow;
   private CameraSetting motionHigh;
   private CameraSetting motionLowCut;
   private CameraSetting motionHighCut;
   private CameraSetting motionMaxBias;
   private CameraSetting motionHiliteMask;
   private CameraSetting motionHiliteMotion;
   private CameraSetting motionUseMask;
   private CameraSetting motionWblock;
   private CameraSetting priority;
   private CameraSetting publicMonitor;
   private CameraSetting publicPast;
   private CameraSetting saturation;
   private CameraSetting textDesc;
   private CameraSetting textDescBColor;
   private CameraSetting textDescDim;
   private CameraSetting textDescFColor;
   private CameraSetting textDescFill;
   private CameraSetting textDescFont;
   private CameraSetting textDescOverlay;
   private CameraSetting textDescPosition;
   private CameraSetting textDescReverse;
   private CameraSetting textDescString;
   private CameraSetting textStat;
   private CameraSetting textStatBColor;
   private CameraSetting textStatDim;
   private CameraSetting textStatFColor;
   private CameraSetting textStatFill;
   private CameraSetting textStatFont;
   private CameraSetting textStatOverlay;
   private CameraSetting textStatPosition;
   private CameraSetting textStatReverse;
   private CameraSetting textStatString;
   private CameraSetting timer;
   private CameraSetting unlinkMethod;
   private CameraSetting[] settings;
   private NetCamClient camera;

   static {
      String[] matchIds = new String[]{"exclude", "exact", "include"};
      String[] matchLabels = new String[]{"excluir", "exata", "incluir"};
      transformNames = new String[]{"iw53", "iw97", "iw22", "iw42", "iw44"};
      compressionNames = new String[]{"jpeg", "ezk", "ezbt"};
      deinterlaceIds = new String[]{"none", "top", "bottom"};
      deinterlaceLabels = new String[]{"nenhum", "campo superior", "campo inferior"};
      fileSaveIds = new String[]{"never", "motion", "always"};
      fileSaveLabels = new String[]{"nunca", "movimento", "sempre"};
      fontIds = new String[]{"antique_8x16", "courier_8x16", "cp437_8x8", "cp437_8x14", "cp437_8x16", "cp850_8x8", "cp850_8x14", "cp850_8x16", "herc_8x8", "herc_8x10", "herc_8x14", "herc_bigsans_8x14", "herc_bigsans_8x16", "herc_block_8x14", "herc_bold_8x14", "herc_broadway_8x14", "herc_computer_8x14", "herc_courier_8x14", "herc_future_8x14", "herc_greek_8x14", "herc_hollow_8x14", "herc_ital_8x8", "herc_lcd_8x14", "herc_medieval_8x14", "herc_sans_8x10", "herc_sans_8x14", "herc_script_8x14", "herc_slant_8x14", "herc_std_8x14", "ibm_8x14", "iso15_8x8", "iso15_8x14", "iso15_8x16", "iso15_thin_8x16", "katakana_8x14", "katakana_8x16", "lcd_8x16", "mac_8x8", "mac_8x14", "mac_8x16", "swiss_8x8", "swiss_8x16"};
      fontLabels = new String[]{"Antique (8x16)", "Courier (8x16)", "CP437 (8x8)", "CP437 (8x14)", "CP437 (8x16)", "CP850 (8x8)", "CP850 (8x14)", "CP850 (8x16)", "Hercules (8x8)", "Hercules (8x10)", "Hercules (8x14)", "Hercules Bigsans (8x14)", "Hercules Bigsans (8x16)", "Hercules Block (8x14)", "Hercules Bold (8x14)", "Hercules Broadway (8x14)", "Hercules Computer (8x14)", "Hercules Courier (8x14)", "Hercules Future (8x14)", "Hercules Greek (8x14)", "Hercules Hollow (8x14)", "Hercules Italic (8x8)", "Hercules LCD (8x14)", "Hercules Medieval (8x14)", "Hercules Sans (8x10)", "Hercules Sans (8x14)", "Hercules Script (8x14)", "Hercules Slant (8x14)", "Hercules Standard (8x14)", "IBM (8x14)", "ISO15 (8x8)", "ISO15 (8x14)", "ISO15 (8x16)", "ISO15 Thin (8x16)", "Katakana (8x14)", "Katakana (8x16)", "LCD (8x16)", "Mac (8x8)", "Mac (8x14)", "Mac (8x16)", "Swiss (8x8)", "Swiss (8x16)"};
      positionIds = new String[]{"top", "bottom"};
      positionLabels = new String[]{"acima", "abaixo"};
      policyIds = new String[]{"count", "size", "time"};
      policyLabels = new String[]{"quantidade", "espa\u00e7o", "data"};
   }

   // Binary search; the settings array is kept sorted by name.
   private int indexOf(String key) {
      int low = 0;
      int high = this.settings.length - 1;

      while(true) {
         if (low <= high) {
            int mid = (low + high) / 2;
            int cmp = 0;
            if ((cmp = key.compareTo(this.settings[mid].name)) < 0) {
               high = mid - 1;
               continue;
            }

            if (cmp > 0) {
               low = mid + 1;
               continue;
            }

            return mid;
         }

         return -1;
      }
   }

   public final void setSetting(String key, Setting newValue) {
      int index = 0;
      if ((index = this.indexOf(key)) >= 0 && index < this.settings.length) {
         CameraSetting setting = this.settings[index];
         if (newValue != null) {
            byte type = newValue.type;
            if (type != 0) {
               if (type != setting.kind) {
                  return;
               }
            }

            this.settings[index].value = newValue;
         }
      }
   }

   private Setting getSetting(int index) {
      CameraSetting setting = this.settings[index];
      byte type = setting.value.type;
      if (setting.kind != type) {
         this.camera.requestCommand(UiFactory.queryCommand(this.camera.config.processor, this.camera.config.camera, this.settings[index].name));
      }

      return setting.value;
   }

   // The camera is only contacted when the new value differs from the cached one.
   private boolean applyIfChanged(int index, Setting newValue) {
      boolean applied = false;
      CameraSetting setting = this.settings[index];
      if (newValue != null) {
         byte type = 0;
         if ((type = newValue.type) == setting.kind) {
            applied = true;
            boolean unchanged = false;
            compare: {
               Setting current = setting.value;
               byte currentType = 0;
               if ((currentType = current.type) != newValue.type) {
                  unchanged = false;
                  break compare;
               }

               switch(currentType) {
               case 1:
                  unchanged = current.boolValue == newValue.boolValue;
                  break;
               case 2:
                  unchanged = current.intValue == newValue.intValue;
                  break;
               case 3:
                  if (newValue.stringValue == null) {
                     unchanged = current.intValue == newValue.intValue;
                  } else {
                     unchanged = current.stringValue.equals(newValue.stringValue);
                  }
                  break;
               case 4:
                  unchanged = current.longValue == newValue.longValue;
                  break;
               case 5:
                  unchanged = current.stringValue.equals(newValue.stringValue);
                  break;
               case 6:
                  unchanged = current.doubleValue == newValue.doubleValue;
                  break;
               case 7:
                  int size = 0;
                  if ((size = current.listValue.size()) == newValue.listValue.size()) {
                     int i = 0;
                     unchanged = true;

                     while(i < size) {
                        if (((Integer)current.listValue.elementAt(i)).intValue() != ((Integer)newValue.listValue.elementAt(i)).intValue()) {
                           unchanged = false;
                           break;
                        }

                        ++i;
                     }
                  }
                  break;
               default:
                  break;
               }
            }

            if (!unchanged) {
               int result = 4;
               String command = null;
               switch(setting.kind) {
               case 1:
                  command = UiFactory.setCommand(this.camera.config.processor, this.camera.config.camera, setting.name, newValue.boolValue);
                  break;
               case 2:
                  command = UiFactory.setCommand(this.camera.config.processor, this.camera.config.camera, setting.name, newValue.intValue);
                  break;
               case 3:
                  command = UiFactory.setCommand(this.camera.config.processor, this.camera.config.camera, setting.name, newValue.intValue, newValue.stringValue);
                  break;
               case 5:
                  command = UiFactory.setCommand(this.camera.config.processor, this.camera.config.camera, setting.name, newValue.toString());
                  break;
               default:
                  break;
               }

               if (command != null) {
                  result = this.camera.requestCommand(command);
               }

               applied = result == 1;
            }
         }
      }

      return applied;
   }

   private Setting lookupChoice(String key, Setting selected) {
      int index = 0;
      if ((index = this.indexOf(key)) >= 0) {
         if (index < this.settings.length) {
            CameraSetting setting = this.settings[index];
            int choice = 0;
            if (selected != null && selected.type == 3) {
               if ((choice = UiFactory.indexOf(setting.choiceLabels, selected.stringValue)) != -1) {
                  return new Setting(choice, setting.choices[choice]);
               }
            }

            return null;
         }
      }

      return null;
   }

   protected final void flushAll() {
      for(int i = 0; i < this.settings.length; ++i) {
         this.settings[i].value.reset();
      }

   }

   public CameraSettings(NetCamClient camera) {
      this.autoMode = new CameraSetting("auto", "modo autom\u00e1tico");
      this.forcedDisable = new CameraSetting("forceddisable", "desabilitar c\u00e2mera");
      this.forcedEnable = new CameraSetting("forcedenable", "habilitar c\u00e2mera");
      this.colorBars = new CameraSetting("colorbars", "barras coloridas");
      this.deinterlace = new CameraSetting("deinterlace", "desentrela\u00e7ar", deinterlaceIds, deinterlaceLabels);
      this.brightness = new CameraSetting("brightness", "brilho", -128, 127);
      this.contrast = new CameraSetting("contrast", "contraste", 0, 511);
      this.grid = new CameraSetting("grid", "grade");
      this.hue = new CameraSetting("hue", "matiz", -128, 127);
      this.jpegOptimize = new CameraSetting("jpegopthuff", "otimizar tabelas de codifica\u00e7\u00e3o");
      this.jpegQuality = new CameraSetting("jpegquality", "qualidade da compress\u00e3o", 0, 100);
      this.compression = new CameraSetting("compression", "compress\u00e3o", compressionNames, compressionNames);
      this.ezbtFileSize = new CameraSetting("ezbtfilesize", "tamanho da imagem comprimida", -1, Integer.MAX_VALUE);
      this.ezbtCscan = new CameraSetting("ezbtcscan", "cscan");
      this.ezbtIscan = new CameraSetting("ezbtiscan", "iscan");
      this.ezbtSscan = new CameraSetting("ezbtsscan", "sscan");
      this.ezbtLastBand = new CameraSetting("ezbtlastband", "ultima banda", 0, 15);
      this.ezbtLastBitplane = new CameraSetting("ezbtlastbitplane", "ultimo bitplano", 0, 15);
      this.ezbtZscan = new CameraSetting("ezbtzscan", "zscan");
      this.ezbtVscan = new CameraSetting("ezbtvscan", "vscan");
      this.ezbtRscan = new CameraSetting("ezbtrscan", "rscan");
      this.ezbtXscan = new CameraSetting("ezbtxscan", "xscan");
      this.ezbtTransform = new CameraSetting("ezbttransform", "transformada", transformNames, transformNames);
      this.ezbtNbands = new CameraSetting("ezbtnbands", "n de decomposi\u00e7\u00f5es", 1, 15);
      this.ezbtMaxK = new CameraSetting("ezbtmaxk", "grau m\u00e1ximo da \u00e1rvore", -1, 15);
      this.ezbtFlat = new CameraSetting("ezbtflat", "flat", 0, 15);
      this.ezbtBlockTree = new CameraSetting("ezbtblocktree", "blocktree");
      this.ezbtStatK = new CameraSetting("ezbtstatk", "statk");
      this.ezbtMinK = new CameraSetting("ezbtmink", "mink", 0, 1);
      this.ezbtDeep = new CameraSetting("ezbtdeep", "deep");
      this.ezkFileSize = new CameraSetting("ezkfilesize", "tamanho da imagem comprimida", 0, Integer.MAX_VALUE);
      this.ezkNbands = new CameraSetting("ezknbands", "n de decomposi\u00e7\u00f5es", 1, 15);
      this.ezkStartK = new CameraSetting("ezkstartk", "grau inicial da \u00e1rvore", 0, 15);
      this.ezkMaxK = new CameraSetting("ezkmaxk", "grau m\u00e1ximo da \u00e1rvore", 0, 15);
      this.ezkDepth = new CameraSetting("ezkdepth", "profundidade", 0, 15);
      this.ezkPscan = new CameraSetting("ezkpscan", "varredura progressiva");
      this.ezkRecursive = new CameraSetting("ezkrecursive", "recursivo");
      this.ezkQscan = new CameraSetting("ezkqscan", "varredura por qualidade", 0, 15);
      this.ezkRscan = new CameraSetting("ezkrscan", "varredura por resolu\u00e7\u00e3o", 0, 15);
      this.ezkThreshold = new CameraSetting("ezkthreshold", "limiar para profundidade vari\u00e1vel", 0, 15);
      this.ezkTransform = new CameraSetting("ezktransform", "transformada", transformNames, transformNames);
      this.ezkVarDepth = new CameraSetting("ezkvardepth", "profundidade vari\u00e1vel");
      this.fileSave = new CameraSetting("filesave", "quando salvar", fileSaveIds, fileSaveLabels);
      this.fileSavePastSecs = new CameraSetting("filesavepastsecs", "per\u00edodo pr\u00e9-movimento (segundos)", 0, 5);
      this.fileSaveSecs = new CameraSetting("filesavesecs", "per\u00edodo p\u00f3s-movimento (segundos)", 0, 300);
      this.maxUse = new CameraSetting("maxuse", "m\u00e1xima ocupa\u00e7\u00e3o (megabytes)", 0, Integer.MAX_VALUE);
      this.minFree = new CameraSetting("minfree", "espa\u00e7o livre m\u00ednimo (por 1000)", 0, 1000);
      this.motion = new CameraSetting("motion", "habilitar a detec\u00e7\u00e3o de movimento");
      this.motionDcFilter = new CameraSetting("motiondcfilter", "filtro DC");
      this.motionFilter = new CameraSetting("motionfilter", "filtro");
      this.motionHblock = new CameraSetting("motionhblock", "altura da grade", 0, 480);
      this.motionLow = new CameraSetting("motionlow", "n\u00edvel inferior", 0, 256);
      this.motionHigh = new CameraSetting("motionhigh", "n\u00edvel superior", 0, 256);
      this.motionLowCut = new CameraSetting("motionlowcut", "limiar inferior", 0, 100);
      this.motionHighCut = new CameraSetting("motionhighcut", "limiar superior", 0, 100);
      this.motionMaxBias = new CameraSetting("motionmaxbias", "diferen\u00e7a m\u00e9dia", 0, 256);
      this.motionHiliteMask = new CameraSetting("motionhilitemask", "opacidade da m\u00e1scara", 0, 256);
      this.motionHiliteMotion = new CameraSetting("motionhilitemotion", "inverter movimento", 0, 256);
      this.motionUseMask = new CameraSetting("motionusemask", "habilitar m\u00e1scara");
      this.motionWblock = new CameraSetting("motionwblock", "largura da grade", 0, 720);
      this.priority = new CameraSetting("priority", "prioridade", 0, 65536);
      this.publicMonitor = new CameraSetting("public", "monitoramento p\u00fablico");
      this.publicPast = new CameraSetting("publicpast", "monitoramento e playback p\u00fablicos");
      this.saturation = new CameraSetting("saturation", "satura\u00e7\u00e3o", 0, 511);
      this.textDesc = new CameraSetting("textdesc", "exibir");
      this.textDescBColor = new CameraSetting("textdescbcolor", "cor do fundo", (byte)0);
      this.textDescDim = new CameraSetting("textdescdim", "opacidade", 0, 255);
      this.textDescFColor = new CameraSetting("textdescfcolor", "cor do texto", (byte)0);
      this.textDescFill = new CameraSetting("textdescfill", "preencher");
      this.textDescFont = new CameraSetting("textdescfont", "tipo de letra", fontIds, fontLabels);
      this.textDescOverlay = new CameraSetting("textdescoverlay", "transparente");
      this.textDescPosition = new CameraSetting("textdescposition", "posi\u00e7\u00e3o", positionIds, positionLabels);
      this.textDescReverse = new CameraSetting("textdescreverse", "inverter cor");
      this.textDescString = new CameraSetting("textdescstring", "texto", '\u0000');
      this.textStat = new CameraSetting("textstat", "exibir");
      this.textStatBColor = new CameraSetting("textstatbcolor", "cor do fundo", (byte)0);
      this.textStatDim = new CameraSetting("textstatdim", "opacidade", 0, 255);
      this.textStatFColor = new CameraSetting("textstatfcolor", "cor do texto", (byte)0);
      this.textStatFill = new CameraSetting("textstatfill", "preencher");
      this.textStatFont = new CameraSetting("textstatfont", "tipo de letra", fontIds, fontLabels);
      this.textStatOverlay = new CameraSetting("textstatoverlay", "transparente");
      this.textStatPosition = new CameraSetting("textstatposition", "posi\u00e7\u00e3o", positionIds, positionLabels);
      this.textStatReverse = new CameraSetting("textstatreverse", "inverter cor");
      this.textStatString = new CameraSetting("textstatstring", "texto", '\u0000');
      this.timer = new CameraSetting("timer", "despertador", 1, 300);
      this.unlinkMethod = new CameraSetting("unlinkmethod", "pol\u00edtica de remo\u00e7\u00e3o", policyIds, policyLabels);
      this.settings = new CameraSetting[]{this.autoMode, this.brightness, this.colorBars, this.compression, this.contrast, this.deinterlace, this.ezbtBlockTree, this.ezbtCscan, this.ezbtDeep, this.ezbtFileSize, this.ezbtFlat, this.ezbtIscan, this.ezbtLastBand, this.ezbtLastBitplane, this.ezbtMaxK, this.ezbtMinK, this.ezbtNbands, this.ezbtRscan, this.ezbtSscan, this.ezbtStatK, this.ezbtTransform, this.ezbtVscan, this.ezbtXscan, this.ezbtZscan, this.ezkDepth, this.ezkFileSize, this.ezkMaxK, this.ezkNbands, this.ezkPscan, this.ezkQscan, this.ezkRecursive, this.ezkRscan, this.ezkStartK, this.ezkThreshold, this.ezkTransform, this.ezkVarDepth, this.fileSave, this.fileSavePastSecs, this.fileSaveSecs, this.forcedDisable, this.forcedEnable, this.grid, this.hue, this.jpegOptimize, this.jpegQuality, this.maxUse, this.minFree, this.motion, this.motionDcFilter, this.motionFilter, this.motionHblock, this.motionHigh, this.motionHighCut, this.motionHiliteMask, this.motionHiliteMotion, this.motionLow, this.motionLowCut, this.motionMaxBias, this.motionUseMask, this.motionWblock, this.priority, this.publicMonitor, this.publicPast, this.saturation, this.textDesc, this.textDescBColor, this.textDescDim, this.textDescFColor, this.textDescFill, this.textDescFont, this.textDescOverlay, this.textDescPosition, this.textDescReverse, this.textDescString, this.textStat, this.textStatBColor, this.textStatDim, this.textStatFColor, this.textStatFill, this.textStatFont, this.textStatOverlay, this.textStatPosition, this.textStatReverse, this.textStatString, this.timer, this.unlinkMethod};
      this.camera = camera;
   }

   public static Setting getSettingByKey(NetCamClient client, String key) {
      Setting result = null;
      if (client != null) {
         CameraSettings owner = client.settings;
         int index = 0;
         if ((index = owner.indexOf(key)) >= 0 && index < owner.settings.length) {
            result = owner.getSetting(index);
         }
      }

      return result;
   }

   private static boolean setFlag(NetCamClient client, String key, boolean flag) {
      if (client != null) {
         CameraSettings owner = client.settings;
         int index = 0;
         if ((index = owner.indexOf(key)) >= 0 && index < owner.settings.length) {
            return owner.applyIfChanged(index, new Setting(flag));
         }
      }

      return false;
   }

   private static void clearFlag(NetCamClient client, String key) {
      if (client != null) {
         CameraSettings owner = client.settings;
         Setting cleared = new Setting(false);
         owner.setSetting(key, cleared);
      }
   }

   private static boolean setChoice(NetCamClient client, String key, String choice) {
      if (client != null) {
         CameraSettings owner = client.settings;
         int index = 0;
         if ((index = owner.indexOf(key)) >= 0 && index < owner.settings.length) {
            Setting value = new Setting(0, choice);
            return owner.applyIfChanged(index, value);
         }
      }

      return false;
   }

   private static boolean setValue(NetCamClient client, String key, Setting value) {
      if (client != null) {
         CameraSettings owner = client.settings;
         int index = 0;
         if ((index = owner.indexOf(key)) >= 0 && index < owner.settings.length) {
            return owner.applyIfChanged(index, value);
         }
      }

      return false;
   }

   private static void bindCheckbox(NetCamClient client, CheckboxMenuItem item, String key) {
      Setting value = getSettingByKey(client, key);
      boolean enabled = value != null && value.type == 1;
      item.setEnabled(enabled);
      item.setState(enabled && value.boolValue);
   }

   private static void bindNumberCheckbox(NetCamClient client, CheckboxMenuItem item, String key) {
      Setting value = getSettingByKey(client, key);
      boolean enabled = value != null && value.type == 2;
      item.setEnabled(enabled);
      item.setState(enabled && value.intValue != 0);
   }

   private static void bindChoiceCheckbox(NetCamClient client, CheckboxMenuItem item, String key, String choice) {
      Setting value = getSettingByKey(client, key);
      boolean enabled = value != null && value.type == 3;
      item.setEnabled(enabled);
      item.setState(enabled && value.stringValue.equals(choice));
   }

   private static void bindMenuItem(NetCamClient client, MenuItem item, String key, String label, boolean hex) {
      Setting value = getSettingByKey(client, key);
      boolean enabled = value != null && value.type == 2;
      item.setEnabled(enabled);
      item.setLabel(enabled ? label + " (" + (hex ? "#" : "") + Integer.toString(value.intValue, hex ? 16 : 10) + ")" : label);
   }

   private static void bindChoiceMenu(NetCamClient client, Menu menu, String key) {
      Setting value = getSettingByKey(client, key);
      boolean enabled = value != null && value.type == 3;
      String selectedLabel = null;
      if (enabled) {
         CameraSettings owner = client.settings;
         int index = 0;
         int choice = 0;
         Setting labelValue = null;
         if ((index = owner.indexOf(key)) >= 0 && index < owner.settings.length) {
            CameraSetting setting = owner.settings[index];
            if (value != null && value.type == 3 && (choice = UiFactory.indexOf(setting.choices, value.stringValue)) != -1) {
               labelValue = new Setting(choice, setting.choiceLabels[choice]);
            }
         }

         if (labelValue != null) {
            selectedLabel = labelValue.stringValue;
         }
      }

      for(int i = 0; i < menu.getItemCount(); ++i) {
         CheckboxMenuItem item = (CheckboxMenuItem)menu.getItem(i);
         item.setEnabled(enabled);
         item.setState(enabled && item.getLabel().equals(selectedLabel));
      }

   }

   public static PopupMenu buildPopupMenu(CameraController controller) {
      PopupMenu popup = new PopupMenu("configura\u00e7\u00e3o");
      Menu modeMenu = UiFactory.createMenu(null, "modo", controller);
      modeMenu.add(UiFactory.createCheckboxItem("auto", "autom\u00e1tico", controller));
      modeMenu.add(UiFactory.createCheckboxItem("forcedenable", "habilitar", controller));
      modeMenu.add(UiFactory.createCheckboxItem("forceddisable", "desabilitar", controller));
      popup.add(modeMenu);
      Menu gridMenu = UiFactory.createMenu(null, "grade", controller);
      gridMenu.add(UiFactory.createCheckboxItem("grid", "habilitar", controller));
      gridMenu.add(UiFactory.createMenuItem("motionwblock", "largura", controller));
      gridMenu.add(UiFactory.createMenuItem("motionhblock", "altura", controller));
      popup.add(gridMenu);
      Menu maskMenu = UiFactory.createMenu(null, "m\u00e1scara", controller);
      maskMenu.add(UiFactory.createCheckboxItem("maskmode", "definir", controller));
      maskMenu.addSeparator();
      maskMenu.add(UiFactory.createCheckboxItem("motionusemask", "habilitar", controller));
      maskMenu.add(UiFactory.createCheckboxItem("motionhilitemask", "esconder", controller));
      maskMenu.addSeparator();
      maskMenu.add(UiFactory.createCheckboxItem("maskexclude", "excluir", controller));
      maskMenu.add(UiFactory.createCheckboxItem("maskinclude", "incluir", controller));
      maskMenu.add(UiFactory.createCheckboxItem("maskinvert", "inverter", controller));
      maskMenu.addSeparator();
      maskMenu.add(UiFactory.createMenuItem("maskapply", "aplicar", controller));
      popup.add(maskMenu);
      Menu controlMenu = UiFactory.createMenu(null, "controle", controller);
      controlMenu.add(UiFactory.createMenuItem("brightness", "brilho", controller));
      controlMenu.add(UiFactory.createMenuItem("contrast", "contraste", controller));
      controlMenu.add(UiFactory.createMenuItem("saturation", "satura\u00e7\u00e3o", controller));
      controlMenu.add(UiFactory.createMenuItem("hue", "matiz", controller));
      popup.add(controlMenu);
      Menu compressionMenu = UiFactory.createMenu(null, "compress\u00e3o", controller);
      compressionMenu.add(UiFactory.createChoiceMenu("compression", "tipo", compressionNames, controller));
      Menu jpegMenu = UiFactory.createMenu(null, "par\u00e2metros jpeg", controller);
      jpegMenu.add(UiFactory.createMenuItem("jpegquality", "qualidade", controller));
      compressionMenu.add(jpegMenu);
      Menu ezkMenu = UiFactory.createMenu(null, "par\u00e2metros ezk", controller);
      ezkMenu.add(UiFactory.createMenuItem("ezkfilesize", "tamanho do arquivo comprimido", controller));
      ezkMenu.add(UiFactory.createMenuItem("ezknbands", "n de decomposi\u00e7\u00f5es", controller));
      ezkMenu.add(UiFactory.createMenuItem("ezkstartk", "grau inicial da \u00e1rvore", controller));
      ezkMenu.add(UiFactory.createMenuItem("ezkmaxk", "grau m\u00e1ximo da \u00e1rvore", controller));
      ezkMenu.add(UiFactory.createMenuItem("ezkdepth", "profundidade", controller));
      ezkMenu.add(UiFactory.createMenuItem("ezkthreshold", "limiar para profundidade vari\u00e1vel", controller));
      ezkMenu.add(UiFactory.createCheckboxItem("ezkvardepth", "profundidade vari\u00e1vel", controller));
      ezkMenu.add(UiFactory.createCheckboxItem("ezkpscan", "varredura progressiva", controller));
      ezkMenu.add(UiFactory.createCheckboxItem("ezkrecursive", "recursivo", controller));
      ezkMenu.add(UiFactory.createMenuItem("ezkqscan", "varredura por qualidade", controller));
      ezkMenu.add(UiFactory.createMenuItem("ezkrscan", "varredura por resolu\u00e7\u00e3o", controller));
      ezkMenu.add(UiFactory.createChoiceMenu("ezktransform", "transformada", transformNames, controller));
      compressionMenu.add(ezkMenu);
      Menu ezbtMenu = UiFactory.createMenu(null, "par\u00e2metros ezbt", controller);
      ezbtMenu.add(UiFactory.createMenuItem("ezbtfilesize", "tamanho do arquivo comprimido", controller));
      ezbtMenu.add(UiFactory.createCheckboxItem("ezbtcscan", "cscan", controller));
      ezbtMenu.add(UiFactory.createCheckboxItem("ezbtiscan", "iscan", controller));
      ezbtMenu.add(UiFactory.createCheckboxItem("ezbtsscan", "sscan", controller));
      ezbtMenu.add(UiFactory.createMenuItem("ezbtlastband", "ultima banda", controller));
      ezbtMenu.add(UiFactory.createMenuItem("ezbtlastbitplane", "ultimo bitplano", controller));
      ezbtMenu.add(UiFactory.createCheckboxItem("ezbtzscan", "zscan", controller));
      ezbtMenu.add(UiFactory.createCheckboxItem("ezbtvscan", "vscan", controller));
      ezbtMenu.add(UiFactory.createCheckboxItem("ezbtrscan", "rscan", controller));
      ezbtMenu.add(UiFactory.createCheckboxItem("ezbtxscan", "xscan", controller));
      ezbtMenu.add(UiFactory.createChoiceMenu("ezbttransform", "transformada", transformNames, controller));
      ezbtMenu.add(UiFactory.createMenuItem("ezbtnbands", "n de decomposi\u00e7\u00f5es", controller));
      ezbtMenu.add(UiFactory.createMenuItem("ezbtmaxk", "grau m\u00e1ximo da \u00e1rvore", controller));
      ezbtMenu.add(UiFactory.createMenuItem("ezbtflat", "flat", controller));
      ezbtMenu.add(UiFactory.createCheckboxItem("ezbtblocktree", "blocktree", controller));
      ezbtMenu.add(UiFactory.createCheckboxItem("ezbtstatk", "statk", controller));
      ezbtMenu.add(UiFactory.createMenuItem("ezbtmink", "grau m\u00ednimo da \u00e1rvore", controller));
      ezbtMenu.add(UiFactory.createCheckboxItem("ezbtdeep", "deep", controller));
      compressionMenu.add(ezbtMenu);
      popup.add(compressionMenu);
      Menu sensitivityMenu = UiFactory.createMenu(null, "sensibilidade", controller);
      sensitivityMenu.add(UiFactory.createMenuItem("motionlow", "n\u00edvel inferior", controller));
      sensitivityMenu.add(UiFactory.createMenuItem("motionhigh", "n\u00edvel superior", controller));
      sensitivityMenu.addSeparator();
      sensitivityMenu.add(UiFactory.createMenuItem("motionlowcut", "limiar inferior", controller));
      sensitivityMenu.add(UiFactory.createMenuItem("motionhighcut", "limiar superior", controller));
      sensitivityMenu.addSeparator();
      sensitivityMenu.add(UiFactory.createMenuItem("motionmaxbias", "diferen\u00e7a m\u00e9dia", controller));
      Menu motionMenu = UiFactory.createMenu(null, "detec\u00e7\u00e3o de movimento", controller);
      motionMenu.add(UiFactory.createCheckboxItem("motionhilitemotion", "inverter", controller));
      motionMenu.add(sensitivityMenu);
      popup.add(motionMenu);
      Menu recordMenu = UiFactory.createMenu(null, "grava\u00e7\u00e3o", controller);
      recordMenu.add(UiFactory.createCheckboxItem("filesave-never", "nunca", controller));
      recordMenu.add(UiFactory.createCheckboxItem("filesave-motion", "movimento", controller));
      recordMenu.add(UiFactory.createCheckboxItem("filesave-always", "sempre", controller));
      recordMenu.addSeparator();
      recordMenu.add(UiFactory.createMenuItem("filesavepastsecs", "pr\u00e9-movimento", controller));
      recordMenu.add(UiFactory.createMenuItem("filesavesecs", "p\u00f3s-movimento", controller));
      popup.add(recordMenu);
      Menu descMenu = UiFactory.createMenu(null, "texto de descri\u00e7\u00e3o", controller);
      descMenu.add(UiFactory.createCheckboxItem("textdesc", "habilitar", controller));
      descMenu.addSeparator();
      descMenu.add(UiFactory.createChoiceMenu("textdescfont", "fonte", fontLabels, controller));
      descMenu.add(UiFactory.createMenuItem("textdescfcolor", "cor do texto", controller));
      descMenu.add(UiFactory.createMenuItem("textdescbcolor", "cor do fundo", controller));
      descMenu.add(UiFactory.createCheckboxItem("textdescreverse", "inverter cor", controller));
      descMenu.addSeparator();
      descMenu.add(UiFactory.createChoiceMenu("textdescposition", "posi\u00e7\u00e3o", positionLabels, controller));
      descMenu.add(UiFactory.createCheckboxItem("textdescoverlay", "transparente", controller));
      descMenu.add(UiFactory.createMenuItem("textdescdim", "opacidade", controller));
      descMenu.add(UiFactory.createCheckboxItem("textdescfill", "preencher", controller));
      descMenu.addSeparator();
      descMenu.add(UiFactory.createMenuItem("textdescstring", "texto", controller));
      popup.add(descMenu);
      Menu statMenu = UiFactory.createMenu(null, "texto de status", controller);
      statMenu.add(UiFactory.createCheckboxItem("textstat", "habilitar", controller));
      statMenu.addSeparator();
      statMenu.add(UiFactory.createChoiceMenu("textstatfont", "fonte", fontLabels, controller));
      statMenu.add(UiFactory.createMenuItem("textstatfcolor", "cor do texto", controller));
      statMenu.add(UiFactory.createMenuItem("textstatbcolor", "cor do fundo", controller));
      statMenu.add(UiFactory.createCheckboxItem("textstatreverse", "inverter cor", controller));
      statMenu.addSeparator();
      statMenu.add(UiFactory.createChoiceMenu("textstatposition", "posi\u00e7\u00e3o", positionLabels, controller));
      statMenu.add(UiFactory.createCheckboxItem("textstatoverlay", "transparente", controller));
      statMenu.add(UiFactory.createMenuItem("textstatdim", "opacidade", controller));
      statMenu.add(UiFactory.createCheckboxItem("textstatfill", "preencher", controller));
      popup.add(statMenu);
      popup.addSeparator();
      popup.add(UiFactory.createMenuItem("save", "salvar", controller));
      popup.addSeparator();
      popup.add(UiFactory.createMenuItem("exit", "sair", controller));
      return popup;
   }

   // Item positions follow the layout built by buildPopupMenu, separators included.
   public static void syncMenu(CameraController controller, PopupMenu popup) {
      NetCamClient client = controller.sequentialStream;
      Menu modeMenu = (Menu)popup.getItem(0);
      CheckboxMenuItem autoItem = (CheckboxMenuItem)modeMenu.getItem(0);
      bindCheckbox(client, autoItem, "auto");
      CheckboxMenuItem forcedEnableItem = (CheckboxMenuItem)modeMenu.getItem(1);
      bindCheckbox(client, forcedEnableItem, "forcedenable");
      CheckboxMenuItem forcedDisableItem = (CheckboxMenuItem)modeMenu.getItem(2);
      bindCheckbox(client, forcedDisableItem, "forceddisable");
      Menu gridMenu = (Menu)popup.getItem(1);
      CheckboxMenuItem gridItem = (CheckboxMenuItem)gridMenu.getItem(0);
      bindCheckbox(client, gridItem, "grid");
      MenuItem gridWidthItem = gridMenu.getItem(1);
      bindMenuItem(client, gridWidthItem, "motionwblock", "largura", false);
      MenuItem gridHeightItem = gridMenu.getItem(2);
      bindMenuItem(client, gridHeightItem, "motionhblock", "altura", false);
      Menu maskMenu = (Menu)popup.getItem(2);
      CheckboxMenuItem maskModeItem = (CheckboxMenuItem)maskMenu.getItem(0);
      boolean maskMode = controller.sequential;
      String noLabel = null;
      UiFactory.updateCheckbox(maskModeItem, noLabel, maskMode);
      CheckboxMenuItem useMaskItem = (CheckboxMenuItem)maskMenu.getItem(2);
      bindCheckbox(client, useMaskItem, "motionusemask");
      CheckboxMenuItem hideMaskItem = (CheckboxMenuItem)maskMenu.getItem(3);
      bindNumberCheckbox(client, hideMaskItem, "motionhilitemask");
      CheckboxMenuItem excludeItem = (CheckboxMenuItem)maskMenu.getItem(5);
      UiFactory.updateCheckbox(excludeItem, noLabel, controller.maskChannel == 'e');
      CheckboxMenuItem includeItem = (CheckboxMenuItem)maskMenu.getItem(6);
      UiFactory.updateCheckbox(includeItem, noLabel, controller.maskChannel == 'i');
      CheckboxMenuItem invertItem = (CheckboxMenuItem)maskMenu.getItem(7);
      UiFactory.updateCheckbox(invertItem, noLabel, controller.maskChannel == 'x');
      MenuItem applyItem = maskMenu.getItem(9);
      UiFactory.updateItem(applyItem, controller.zoomed, "aplicar");
      Menu controlMenu = (Menu)popup.getItem(3);
      MenuItem brightnessItem = controlMenu.getItem(0);
      bindMenuItem(client, brightnessItem, "brightness", "brilho", false);
      MenuItem contrastItem = controlMenu.getItem(1);
      bindMenuItem(client, contrastItem, "contrast", "contraste", false);
      MenuItem saturationItem = controlMenu.getItem(2);
      bindMenuItem(client, saturationItem, "saturation", "satura\u00e7\u00e3o", false);
      MenuItem hueItem = controlMenu.getItem(3);
      bindMenuItem(client, hueItem, "hue", "matiz", false);
      Menu compressionMenu = (Menu)popup.getItem(4);
      Menu compressionTypeMenu = (Menu)compressionMenu.getItem(0);
      bindChoiceMenu(client, compressionTypeMenu, "compression");
      Menu jpegMenu = (Menu)compressionMenu.getItem(1);
      MenuItem jpegQualityItem = jpegMenu.getItem(0);
      bindMenuItem(client, jpegQualityItem, "jpegquality", "qualidade", false);
      Menu ezkMenu = (Menu)compressionMenu.getItem(2);
      MenuItem ezkFileSizeItem = ezkMenu.getItem(0);
      bindMenuItem(client, ezkFileSizeItem, "ezkfilesize", "tamanho do arquivo comprimido", false);
      MenuItem ezkNbandsItem = ezkMenu.getItem(1);
      bindMenuItem(client, ezkNbandsItem, "ezknbands", "n de decomposi\u00e7\u00f5es", false);
      MenuItem ezkStartKItem = ezkMenu.getItem(2);
      bindMenuItem(client, ezkStartKItem, "ezkstartk", "grau inicial da \u00e1rvore", false);
      MenuItem ezkMaxKItem = ezkMenu.getItem(3);
      bindMenuItem(client, ezkMaxKItem, "ezkmaxk", "grau m\u00e1ximo da \u00e1rvore", false);
      MenuItem ezkDepthItem = ezkMenu.getItem(4);
      bindMenuItem(client, ezkDepthItem, "ezkdepth", "profundidade", false);
      MenuItem ezkThresholdItem = ezkMenu.getItem(5);
      bindMenuItem(client, ezkThresholdItem, "ezkthreshold", "limiar para profundidade vari\u00e1vel", false);
      CheckboxMenuItem ezkVarDepthItem = (CheckboxMenuItem)ezkMenu.getItem(6);
      bindCheckbox(client, ezkVarDepthItem, "ezkvardepth");
      CheckboxMenuItem ezkPscanItem = (CheckboxMenuItem)ezkMenu.getItem(7);
      bindCheckbox(client, ezkPscanItem, "ezkpscan");
      CheckboxMenuItem ezkRecursiveItem = (CheckboxMenuItem)ezkMenu.getItem(8);
      bindCheckbox(client, ezkRecursiveItem, "ezkrecursive");
      MenuItem ezkQscanItem = ezkMenu.getItem(9);
      bindMenuItem(client, ezkQscanItem, "ezkqscan", "varredura por qualidade", false);
      MenuItem ezkRscanItem = ezkMenu.getItem(10);
      bindMenuItem(client, ezkRscanItem, "ezkrscan", "varredura por resolu\u00e7\u00e3o", false);
      Menu ezkTransformMenu = (Menu)ezkMenu.getItem(11);
      bindChoiceMenu(client, ezkTransformMenu, "ezktransform");
      Menu ezbtMenu = (Menu)compressionMenu.getItem(3);
      MenuItem ezbtFileSizeItem = ezbtMenu.getItem(0);
      bindMenuItem(client, ezbtFileSizeItem, "ezbtfilesize", "tamanho do arquivo comprimido", false);
      CheckboxMenuItem ezbtCscanItem = (CheckboxMenuItem)ezbtMenu.getItem(1);
      bindCheckbox(client, ezbtCscanItem, "ezbtcscan");
      CheckboxMenuItem ezbtIscanItem = (CheckboxMenuItem)ezbtMenu.getItem(2);
      bindCheckbox(client, ezbtIscanItem, "ezbtiscan");
      CheckboxMenuItem ezbtSscanItem = (CheckboxMenuItem)ezbtMenu.getItem(3);
      bindCheckbox(client, ezbtSscanItem, "ezbtsscan");
      MenuItem ezbtLastBandItem = ezbtMenu.getItem(4);
      bindMenuItem(client, ezbtLastBandItem, "ezbtlastband", "ultima banda", false);
      MenuItem ezbtLastBitplaneItem = ezbtMenu.getItem(5);
      bindMenuItem(client, ezbtLastBitplaneItem, "ezbtlastbitplane", "ultimo bitplano", false);
      CheckboxMenuItem ezbtZscanItem = (CheckboxMenuItem)ezbtMenu.getItem(6);
      bindCheckbox(client, ezbtZscanItem, "ezbtzscan");
      CheckboxMenuItem ezbtVscanItem = (CheckboxMenuItem)ezbtMenu.getItem(7);
      bindCheckbox(client, ezbtVscanItem, "ezbtvscan");
      CheckboxMenuItem ezbtRscanItem = (CheckboxMenuItem)ezbtMenu.getItem(8);
      bindCheckbox(client, ezbtRscanItem, "ezbtrscan");
      CheckboxMenuItem ezbtXscanItem = (CheckboxMenuItem)ezbtMenu.getItem(9);
      bindCheckbox(client, ezbtXscanItem, "ezbtxscan");
      Menu ezbtTransformMenu = (Menu)ezbtMenu.getItem(10);
      bindChoiceMenu(client, ezbtTransformMenu, "ezbttransform");
      MenuItem ezbtNbandsItem = ezbtMenu.getItem(11);
      bindMenuItem(client, ezbtNbandsItem, "ezbtnbands", "n de decomposi\u00e7\u00f5es", false);
      MenuItem ezbtMaxKItem = ezbtMenu.getItem(12);
      bindMenuItem(client, ezbtMaxKItem, "ezbtmaxk", "grau m\u00e1ximo da \u00e1rvore", false);
      MenuItem ezbtFlatItem = ezbtMenu.getItem(13);
      bindMenuItem(client, ezbtFlatItem, "ezbtflat", "flat", false);
      CheckboxMenuItem ezbtBlockTreeItem = (CheckboxMenuItem)ezbtMenu.getItem(14);
      bindCheckbox(client, ezbtBlockTreeItem, "ezbtblocktree");
      CheckboxMenuItem ezbtStatKItem = (CheckboxMenuItem)ezbtMenu.getItem(15);
      bindCheckbox(client, ezbtStatKItem, "ezbtstatk");
      MenuItem ezbtMinKItem = ezbtMenu.getItem(16);
      bindMenuItem(client, ezbtMinKItem, "ezbtmink", "mink", false);
      CheckboxMenuItem ezbtDeepItem = (CheckboxMenuItem)ezbtMenu.getItem(17);
      bindCheckbox(client, ezbtDeepItem, "ezbtdeep");
      Menu motionMenu = (Menu)popup.getItem(5);
      CheckboxMenuItem invertMotionItem = (CheckboxMenuItem)motionMenu.getItem(0);
      bindNumberCheckbox(client, invertMotionItem, "motionhilitemotion");
      Menu sensitivityMenu = (Menu)motionMenu.getItem(1);
      MenuItem motionLowItem = sensitivityMenu.getItem(0);
      bindMenuItem(client, motionLowItem, "motionlow", "n\u00edvel inferior", false);
      MenuItem motionHighItem = sensitivityMenu.getItem(1);
      bindMenuItem(client, motionHighItem, "motionhigh", "n\u00edvel superior", false);
      MenuItem motionLowCutItem = sensitivityMenu.getItem(3);
      bindMenuItem(client, motionLowCutItem, "motionlowcut", "limiar inferior", false);
      MenuItem motionHighCutItem = sensitivityMenu.getItem(4);
      bindMenuItem(client, motionHighCutItem, "motionhighcut", "limiar superior", false);
      MenuItem motionMaxBiasItem = sensitivityMenu.getItem(6);
      bindMenuItem(client, motionMaxBiasItem, "motionmaxbias", "diferen\u00e7a m\u00e9dia", false);
      Menu recordMenu = (Menu)popup.getItem(6);
      CheckboxMenuItem saveNeverItem = (CheckboxMenuItem)recordMenu.getItem(0);
      bindChoiceCheckbox(client, saveNeverItem, "filesave", "never");
      CheckboxMenuItem saveMotionItem = (CheckboxMenuItem)recordMenu.getItem(1);
      bindChoiceCheckbox(client, saveMotionItem, "filesave", "motion");
      CheckboxMenuItem saveAlwaysItem = (CheckboxMenuItem)recordMenu.getItem(2);
      bindChoiceCheckbox(client, saveAlwaysItem, "filesave", "always");
      MenuItem pastSecsItem = recordMenu.getItem(4);
      bindMenuItem(client, pastSecsItem, "filesavepastsecs", "pr\u00e9-movimento", false);
      MenuItem postSecsItem = recordMenu.getItem(5);
      bindMenuItem(client, postSecsItem, "filesavesecs", "p\u00f3s-movimento", false);
      Menu descMenu = (Menu)popup.getItem(7);
      CheckboxMenuItem descItem = (CheckboxMenuItem)descMenu.getItem(0);
      bindCheckbox(client, descItem, "textdesc");
      Menu descFontMenu = (Menu)descMenu.getItem(2);
      bindChoiceMenu(client, descFontMenu, "textdescfont");
      MenuItem descFColorItem = descMenu.getItem(3);
      bindMenuItem(client, descFColorItem, "textdescfcolor", "cor do texto", true);
      MenuItem descBColorItem = descMenu.getItem(4);
      bindMenuItem(client, descBColorItem, "textdescbcolor", "cor do fundo", true);
      CheckboxMenuItem descReverseItem = (CheckboxMenuItem)descMenu.getItem(5);
      bindCheckbox(client, descReverseItem, "textdescreverse");
      Menu descPositionMenu = (Menu)descMenu.getItem(7);
      bindChoiceMenu(client, descPositionMenu, "textdescposition");
      CheckboxMenuItem descOverlayItem = (CheckboxMenuItem)descMenu.getItem(8);
      bindCheckbox(client, descOverlayItem, "textdescoverlay");
      MenuItem descDimItem = descMenu.getItem(9);
      bindMenuItem(client, descDimItem, "textdescdim", "opacidade", false);
      CheckboxMenuItem descFillItem = (CheckboxMenuItem)descMenu.getItem(10);
      bindCheckbox(client, descFillItem, "textdescfill");
      MenuItem descStringItem = descMenu.getItem(12);
      String textLabel = "texto";
      String descStringKey = "textdescstring";
      Setting descString = getSettingByKey(client, descStringKey);
      boolean descStringEnabled = descString != null && descString.type == 5;
      descStringItem.setEnabled(descStringEnabled);
      descStringItem.setLabel(descStringEnabled ? textLabel + " (" + descString.toString() + ")" : textLabel);
      Menu statMenu = (Menu)popup.getItem(8);
      CheckboxMenuItem statItem = (CheckboxMenuItem)statMenu.getItem(0);
      bindCheckbox(client, statItem, "textstat");
      Menu statFontMenu = (Menu)statMenu.getItem(2);
      bindChoiceMenu(client, statFontMenu, "textstatfont");
      MenuItem statFColorItem = statMenu.getItem(3);
      bindMenuItem(client, statFColorItem, "textstatfcolor", "cor do texto", true);
      MenuItem statBColorItem = statMenu.getItem(4);
      bindMenuItem(client, statBColorItem, "textstatbcolor", "cor do fundo", true);
      CheckboxMenuItem statReverseItem = (CheckboxMenuItem)statMenu.getItem(5);
      bindCheckbox(client, statReverseItem, "textstatreverse");
      Menu statPositionMenu = (Menu)statMenu.getItem(7);
      bindChoiceMenu(client, statPositionMenu, "textstatposition");
      CheckboxMenuItem statOverlayItem = (CheckboxMenuItem)statMenu.getItem(8);
      bindCheckbox(client, statOverlayItem, "textstatoverlay");
      MenuItem statDimItem = statMenu.getItem(9);
      bindMenuItem(client, statDimItem, "textstatdim", "opacidade", false);
      CheckboxMenuItem statFillItem = (CheckboxMenuItem)statMenu.getItem(10);
      bindCheckbox(client, statFillItem, "textstatfill");
   }

   public static void handleItemEvent(ItemEvent event, CameraController controller) {
      String command = UiFactory.commandOf(event);
      if (command == null) {
         return;
      } else {
         NetCamClient client = controller.sequentialStream;
         if (client == null) {
            return;
         } else {
            if (command.equals("auto")) {
               if (setFlag(client, command, true)) {
                  clearFlag(client, "forceddisable");
                  clearFlag(client, "forcedenable");
               }
            } else if (command.equals("forceddisable")) {
               if (setFlag(client, command, true)) {
                  clearFlag(client, "auto");
                  clearFlag(client, "forcedenable");
               }
            } else if (command.equals("forcedenable")) {
               if (setFlag(client, command, true)) {
                  clearFlag(client, "auto");
                  clearFlag(client, "forceddisable");
               }
            } else if (!command.equals("ezkpscan") && !command.equals("ezkrecursive") && !command.equals("ezkvardepth") && !command.equals("ezbtcscan") && !command.equals("ezbtiscan") && !command.equals("ezbtsscan") && !command.equals("ezbtzscan") && !command.equals("ezbtvscan") && !command.equals("ezbtrscan") && !command.equals("ezbtxscan") && !command.equals("ezbtblocktree") && !command.equals("ezbtstatk") && !command.equals("ezbtdeep") && !command.equals("grid") && !command.equals("motion") && !command.equals("motionusemask") && !command.equals("textdesc") && !command.equals("textdescfill") && !command.equals("textdescoverlay") && !command.equals("textdescreverse") && !command.equals("textstat") && !command.equals("textstatfill") && !command.equals("textstatoverlay") && !command.equals("textstatreverse")) {
               if (command.equals("filesave-never")) {
                  setChoice(client, "filesave", "never");
               } else if (command.equals("filesave-motion")) {
                  setChoice(client, "filesave", "motion");
               } else if (command.equals("filesave-always")) {
                  setChoice(client, "filesave", "always");
               } else if (command.equals("maskmode")) {
                  controller.sequential = !controller.sequential;
                  controller.zoomed = false;
                  controller.setCursor(controller.sequential ? UiFactory.maskCursor : UiFactory.configCursor);
               } else if (!command.equals("motionhilitemask") && !command.equals("motionhilitemotion")) {
                  if (command.equals("maskexclude")) {
                     controller.maskChannel = 'e';
                  } else if (command.equals("maskinclude")) {
                     controller.maskChannel = 'i';
                  } else if (command.equals("maskinvert")) {
                     controller.maskChannel = 'x';
                  } else if (!command.equals("textdescfont") && !command.equals("textdescposition") && !command.equals("textstatfont") && !command.equals("textstatposition")) {
                     if (command.equals("compression")) {
                        Setting selected = new Setting(0, ((CheckboxMenuItem)event.getSource()).getLabel());
                        setValue(client, command, client.settings.lookupChoice(command, selected));
                     } else if (command.equals("ezbttransform")) {
                        Setting selected = new Setting(0, ((CheckboxMenuItem)event.getSource()).getLabel());
                        setValue(client, command, client.settings.lookupChoice(command, selected));
                     } else if (command.equals("ezktransform")) {
                        Setting selected = new Setting(0, ((CheckboxMenuItem)event.getSource()).getLabel());
                        setValue(client, command, client.settings.lookupChoice(command, selected));
                     }
                  } else {
                     Setting selected = new Setting(0, ((CheckboxMenuItem)event.getSource()).getLabel());
                     setValue(client, command, client.settings.lookupChoice(command, selected));
                  }
               } else {
                  // Toggles between 0 and 256.
                  boolean isSet = getSettingByKey(client, command).intValue != 0;
                  int toggled = isSet ? 0 : 256;
                  CameraSettings owner = client.settings;
                  int index = 0;
                  int kind = 0;
                  if (client == null || (index = owner.indexOf(command)) < 0 || index >= owner.settings.length) {
                     return;
                  }

                  kind = owner.settings[index].kind;
                  if (kind == 2) {
                     owner.applyIfChanged(index, new Setting(toggled));
                  } else if (kind == 3) {
                     owner.applyIfChanged(index, new Setting(toggled, (String)null));
                  }
               }
            } else {
               boolean flag = !getSettingByKey(client, command).boolValue;
               setFlag(client, command, flag);
            }

            return;
         }
      }
   }

   public static void handleActionEvent(ActionEvent event, CameraController controller) {
      String command = UiFactory.commandOf(event);
      if (command == null) {
         return;
      } else {
         NetCamClient client = controller.sequentialStream;
         if (client == null) {
            return;
         } else {
            CameraSettings owner = client.settings;
            if (!command.equals("brightness") && !command.equals("contrast") && !command.equals("ezbtlastband") && !command.equals("ezbtlastbitplane") && !command.equals("ezbtfilesize") && !command.equals("ezbtnbands") && !command.equals("ezbtmaxk") && !command.equals("ezbtflat") && !command.equals("ezbtmink") && !command.equals("ezkdepth") && !command.equals("ezkfilesize") && !command.equals("ezkmaxk") && !command.equals("ezknbands") && !command.equals("ezkqscan") && !command.equals("ezkrscan") && !command.equals("ezkstartk") && !command.equals("ezkthreshold") && !command.equals("hue") && !command.equals("jpegquality") && !command.equals("filesavepastsecs") && !command.equals("filesavesecs") && !command.equals("motionhblock") && !command.equals("motionhigh") && !command.equals("motionhighcut") && !command.equals("motionlow") && !command.equals("motionlowcut") && !command.equals("motionmaxbias") && !command.equals("motionwblock") && !command.equals("textdescbcolor") && !command.equals("textdescdim") && !command.equals("textdescfcolor") && !command.equals("textdescstring") && !command.equals("textstatbcolor") && !command.equals("textstatdim") && !command.equals("textstatfcolor") && !command.equals("saturation")) {
               if (command.equals("maskapply")) {
                  if (controller.zoomed) {
                     controller.applyMask(controller.zoomStart, controller.zoomEnd);
                     return;
                  }
               } else if (command.equals("save")) {
                  client.saveSettings();
               } else if (command.equals("exit")) {
                  controller.sequential = false;
                  controller.zoomed = false;
                  controller.configMode = false;
                  client.disconnect();
                  controller.setCursor(UiFactory.defaultCursor);
                  controller.repaint();
               }
            } else {
               int index = 0;
               Setting value = null;
               if ((index = owner.indexOf(command)) >= 0 && index < owner.settings.length) {
                  CameraSetting setting = owner.settings[index];
                  if ((value = owner.getSetting(index)) != null && value.type != 0) {
                     byte type = value.type;
                     switch (type) {
                     case 2:
                        CameraController parent = owner.camera.canvas;
                        String label = setting.label;
                        int radix = setting.radix;
                        Setting current = value;
                        String text = "";
                        String digits = null;
                        switch (current.type) {
                        case 1:
                           text = current.boolValue ? "true" : "false";
                           break;
                        case 2:
                           digits = Integer.toString(current.intValue, radix);
                           text = radix == 16 ? "#" + digits : digits;
                           break;
                        case 3:
                           if ((text = current.stringValue) == null) {
                              digits = Integer.toString(current.intValue, radix);
                              text = radix == 16 ? "#" + digits : digits;
                           }
                           break;
                        case 4:
                           text = Long.toString(current.longValue);
                           break;
                        case 5:
                           text = UiFactory.encodeText(current.stringValue);
                           break;
                        case 6:
                           text = Double.toString(current.doubleValue);
                           break;
                        case 7:
                           text = "(";
                           int size = 0;
                           if ((size = current.listValue.size()) > 0) {
                              int i = 0;
                              text = text + ((Integer)current.listValue.elementAt(i++)).toString();

                              while(i < size) {
                                 text = text + "," + ((Integer)current.listValue.elementAt(i++)).toString();
                              }
                           }

                           text = text + ")";
                        }

                        value = InputDialog.askRange(parent, label, text, setting.minValue, setting.maxValue);
                     case 3:
                     case 4:
                     case 6:
                     default:
                        break;
                     case 5:
                        value = InputDialog.askText(owner.camera.canvas, "Texto de descri\u00e7\u00e3o", value.toString());
                     }
                  }
               } else {
                  value = null;
               }

               setValue(client, command, value);
            }

         }
      }
   }
}
