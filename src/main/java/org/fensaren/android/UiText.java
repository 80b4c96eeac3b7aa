/*
 * Translates fixed English interface text into Brazilian Portuguese through one static lookup
 * table and a global language flag. The static initializer fills the table once when the class
 * loads, setLanguage sets the flag, and every call to t reads both. Until setLanguage receives
 * exactly "pt-BR", t hands back its argument unchanged. Lookups need the exact English key, except
 * for a small list of known prefixes whose dynamic tail is copied through untranslated.
 */
package org.fensaren.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static state and helpers. The private constructor blocks instances, so the map and
 * the flag are shared by every caller in the process.
 */
final class UiText {
    /**
     * Keys are the exact English strings callers pass to t, including case, punctuation, leading
     * spaces and special characters; values are their Portuguese replacements. It is written only
     * by the static block and only read afterwards, and class initialization completes before any
     * method runs, so every reader sees the full table.
     */
    private static final Map<String, String> PT = new HashMap<>();

    /**
     * Starts false, so the interface stays English until setLanguage picks Portuguese; this one
     * flag switches every later call to t at once.
     */
    private static boolean portuguese;

    /**
     * The match is exact and case-sensitive: only "pt-BR" turns Portuguese on, while "pt",
     * "pt-br", "pt_BR" or null all select English. Calling equals on the literal means a null
     * argument simply gives false rather than throwing.
     */
    static void setLanguage(String language) {
        portuguese = "pt-BR".equals(language);
    }

    /**
     * Lets callers branch on the current language, for choices the string table cannot express.
     */
    static boolean isPortuguese() {
        return portuguese;
    }

    /**
     * Resolves text in three steps: an exact table lookup, then the known prefixes, then the
     * English input as fallback. For example, with Portuguese on, "Settings" becomes
     * "Configurações", and "Could not save settings.ini: disk full" matches the second prefix and
     * becomes "Não foi possível salvar settings.ini: disk full". Text that is not in the table
     * comes back in English.
     */
    static String t(String english) {
        // In English mode the map is never consulted. The null check must come before the prefix
        // loop, because calling startsWith on null would throw.
        if (!portuguese || english == null) return english;
        String direct = PT.get(english);
        // Exact matches win before prefix matching, so a prefix string passed on its own, such as
        // "default.xbe not found in ", is translated straight from its own table entry.
        if (direct != null) return direct;
        // Messages with a dynamic suffix are matched by their translated prefix.
        String[] prefixes = {"default.xbe not found in ", "Could not save settings.ini: "};
        // Each prefix here must also have a table entry. Otherwise PT.get returns null, and string
        // concatenation would put the literal text "null" in front of the suffix.
        for (String prefix : prefixes) {
            // The first matching prefix wins, and only the prefix is swapped; the rest is copied
            // as is. For example, "default.xbe not found in game" is 25 characters of prefix plus
            // "game", which gives "default.xbe não encontrado em game".
            if (english.startsWith(prefix)) return PT.get(prefix) + english.substring(prefix.length());
        }
        // Unknown text is passed through, so a missing translation shows English instead of
        // failing.
        return english;
    }

    /**
     * Prevents instantiation; all access goes through the static methods.
     */
    private UiText() {
    }

    static {
        // Each put adds one exact-match pair. If a key were repeated, the later put would replace
        // the earlier value, because HashMap keeps one value per key.
        PT.put("Touch editor", "Editor de controles");
        PT.put("Drag this header to move the panel", "Arraste este título para mover o painel");
        PT.put("Minimize", "Recolher");
        PT.put("Expand", "Expandir");
        PT.put("Layout: Automatic", "Layout: Automático");
        PT.put("Touch layout", "Layout dos controles");
        PT.put("Automatic", "Automático");
        PT.put("Fight", "Luta");
        PT.put("Menu", "Menu");
        PT.put("Drag a button to move it", "Arraste um botão para mudar sua posição");
        PT.put("Pause the game before editing.", "Pause o jogo antes de editar.");
        PT.put("Reset controls?", "Restaurar controles?");
        PT.put("Restore positions, appearance and button bindings?", "Restaurar posições, aparência e funções dos botões?");
        PT.put("GAME FILES", "ARQUIVOS DO JOGO");
        PT.put("Your original game, ready on your phone.", "Seu jogo original, pronto no celular.");
        PT.put("Local ISO / XISO", "ISO / XISO no celular");
        PT.put("USA • Original Xbox", "EUA • Xbox original");
        PT.put("Select an uncompressed ISO/XISO from your own USA Xbox disc.", "Selecione a ISO/XISO não compactada do seu disco original americano de Xbox.");
        PT.put("Saves stay safe. Your previous game folder is kept as a backup.", "Seus saves são mantidos. A pasta anterior do jogo fica como backup.");
        PT.put("Keep this screen open until extraction finishes.", "Mantenha esta tela aberta até a extração terminar.");
        PT.put("Canceling…", "Cancelando…");
        PT.put("Back", "Voltar");
        PT.put("The ISO is missing required game files or folders.", "Faltam arquivos ou pastas obrigatórios do jogo na ISO.");
        PT.put("Menu buttons", "Botões do menu");
        PT.put("Apply", "Aplicar");
        PT.put("Size", "Tamanho");
        PT.put("Opacity", "Opacidade");
        PT.put("Adjust each button in the editor. Touch hides automatically when a gamepad is connected.", "Ajuste cada botão no editor. O touch é ocultado automaticamente ao conectar um controle.");
        PT.put("Import Xbox ISO", "Importar ISO de Xbox");
        PT.put("Choose ISO", "Escolher ISO");
        PT.put("Choose an ISO to begin.", "Escolha uma ISO para começar.");
        PT.put("Select your original USA Xbox Def Jam: Fight for NY ISO/XISO. Files go into FensaRen/game. Saves and settings are kept. An existing game folder is kept as a backup. Keep the app open until extraction finishes.", "Selecione a ISO/XISO do seu disco original americano de Def Jam: Fight for NY para Xbox. Os arquivos vão para FensaRen/game. Saves e configurações são mantidos. Uma pasta de jogo existente é guardada como backup. Mantenha o app aberto até terminar.");
        PT.put("Reading ISO", "Lendo ISO");
        PT.put("Extracting", "Extraindo");
        PT.put("Checking game", "Verificando jogo");
        PT.put("Import complete.", "Importação concluída.");
        PT.put("Import canceled.", "Importação cancelada.");
        PT.put("Import failed.", "Falha na importação.");
        // This label ends in a space but is not in the prefix list. t translates it only when it
        // is passed alone; with text appended after it, the whole string comes back in English.
        PT.put("Previous game backup: ", "Backup do jogo anterior: ");
        PT.put("Cancel ISO import?", "Cancelar a importação da ISO?");
        PT.put("Continue import", "Continuar importação");
        PT.put("Cancel import", "Cancelar importação");
        PT.put("No file picker is available.", "Nenhum seletor de arquivos disponível.");
        PT.put("Could not open ISO.", "Não foi possível abrir a ISO.");
        PT.put("Select an ISO stored locally on this phone.", "Selecione uma ISO armazenada neste celular.");
        PT.put("Not an Xbox ISO/XISO.", "O arquivo não é uma ISO/XISO de Xbox.");
        PT.put("ISO is truncated or has invalid offsets.", "A ISO está incompleta ou possui posições inválidas.");
        PT.put("Could not read ISO data.", "Não foi possível ler os dados da ISO.");
        // This is a separate key from the shorter "Not an Xbox ISO/XISO." entry. Lookups are
        // whole-string, so each variant needs its own translation.
        PT.put("Not an Xbox ISO/XISO. Select an uncompressed original Xbox image.", "Selecione uma ISO/XISO não compactada de Xbox original.");
        PT.put("The ISO contains no game files.", "A ISO não contém arquivos de jogo.");
        PT.put("Invalid ISO directory tree.", "A estrutura de pastas da ISO é inválida.");
        PT.put("Invalid ISO filename.", "Há um nome de arquivo inválido na ISO.");
        PT.put("Unsafe ISO filename.", "Há um caminho de arquivo inválido na ISO.");
        PT.put("Duplicate or excessive ISO paths.", "A ISO possui caminhos duplicados ou arquivos demais.");
        PT.put("ISO contents exceed the supported size.", "O conteúdo da ISO excede o tamanho suportado.");
        PT.put("default.xbe is missing from the ISO root.", "Não há default.xbe na raiz da ISO.");
        PT.put("Invalid Xbox executable.", "O executável de Xbox é inválido.");
        PT.put("Not enough free space to extract the ISO.", "Não há espaço livre suficiente para extrair a ISO.");
        PT.put("Could not create game folder.", "Não foi possível criar a pasta do jogo.");
        PT.put("Unsupported game version. Use your original USA Xbox Def Jam: Fight for NY disc dump.", "Versão incompatível. Use a extração do seu disco original americano de Def Jam: Fight for NY para Xbox.");
        PT.put("Could not back up the previous game folder.", "Não foi possível guardar a pasta de jogo anterior.");
        PT.put("Could not install extracted files.", "Não foi possível instalar os arquivos extraídos.");
        // Lookups are case-sensitive, so only the uppercase forms "ON" and "OFF" are translated;
        // "On" would come back unchanged.
        PT.put("ON", "LIGADO");
        PT.put("OFF", "DESLIGADO");
        PT.put("Language", "Idioma");
        PT.put("Frame limit", "Limite de FPS");
        PT.put("Settings", "Configurações");
        PT.put("Changes are saved immediately.", "As alterações são salvas automaticamente.");
        PT.put("Performance", "Desempenho");
        PT.put("Balanced", "Equilibrado");
        PT.put("Quality", "Qualidade");
        // Full sentences are keys too, so any change to a caller's wording, even one character,
        // quietly brings back the English text.
        PT.put("Start at 1x for better performance on mobile", "Comece em 1x para melhorar o desempenho no celular");
        PT.put("Internal resolution", "Resolução interna");
        PT.put("Aspect ratio", "Proporção da tela");
        PT.put("Smooth filtering", "Filtro suave");
        PT.put("Gamma and vignette", "Gama e vinheta");
        PT.put("HD textures / mods", "Texturas HD / mods");
        PT.put("Show FPS", "Mostrar FPS");
        PT.put("Vulkan driver", "Driver Vulkan");
        PT.put("Optional Turnip driver for Snapdragon/Adreno devices", "Driver Turnip opcional para Snapdragon/Adreno");
        PT.put("Active driver", "Driver ativo");
        PT.put("System • recommended", "Sistema • recomendado");
        PT.put("No Turnip package installed", "Nenhum pacote Turnip instalado");
        PT.put("Replace ZIP", "Substituir ZIP");
        PT.put("Import Turnip (.zip)", "Importar Turnip (.zip)");
        PT.put("Remove", "Remover");
        PT.put("Touch controls", "Controles na tela");
        PT.put("Controls are kept inside the usable screen area", "Os controles ficam dentro da área útil da tela");
        PT.put("Enable controls", "Ativar controles");
        PT.put("Layout", "Disposição");
        // The range uses an en dash, not a hyphen. The caller's string must use the same character
        // to match.
        PT.put("Size (70–120%)", "Tamanho (70–120%)");
        PT.put("Opacity (20–90%)", "Opacidade (20–90%)");
        PT.put("Deadzone", "Zona morta");
        PT.put("Vibration", "Vibração");
        PT.put("Classic", "Clássico");
        PT.put("Compact", "Compacto");
        PT.put("Left-handed", "Canhoto");
        PT.put("Edit touch controls", "Editar controles na tela");
        PT.put("4:3 original", "4:3 original");
        PT.put("Stretch", "Esticar");
        PT.put("Automatic widescreen", "Tela larga automática");
        PT.put("Device fullscreen", "Tela cheia do aparelho");
        PT.put("21:9 (experimental)", "21:9 (experimental)");
        PT.put("Native Android port • local settings", "Port nativo Android • configurações locais");
        PT.put("About / Setup guide", "Sobre / Guia de instalação");
        PT.put("Setup guide / Additional information", "Guia de instalação / Informações adicionais");
        PT.put("Setup guide", "Guia de instalação");
        PT.put("Third-party licenses", "Licenças de terceiros");
        PT.put("License notices could not be opened", "Não foi possível abrir as licenças");
        PT.put("Close", "Fechar");
        PT.put("Unknown", "Desconhecida");
        // The leading bullet and the two spaces after it are part of the key, and the translations
        // keep the same layout.
        PT.put("●  Game found", "●  Jogo encontrado");
        PT.put("●  default.xbe not found", "●  default.xbe não encontrado");
        PT.put("PLAY", "JOGAR");
        PT.put("ALLOW FILE ACCESS", "PERMITIR ACESSO A ARQUIVOS");
        // For the worked number: 2x doubles both width and height, so 2 × 2 = 4 times the pixels
        // of 1x, which is what both texts state.
        PT.put("Tip: start at 1x on mobile. 2x renders four times as many pixels.", "Dica: comece em 1x. A opção 2x renderiza quatro vezes mais pixels.");
        PT.put("Performance preset enabled", "Perfil de desempenho ativado");
        PT.put("Balanced preset enabled", "Perfil equilibrado ativado");
        PT.put("Quality preset enabled", "Perfil de qualidade ativado");
        // This entry and the next are the translations the prefix loop in t uses. Their trailing
        // text must stay exactly in step with the prefixes array.
        PT.put("default.xbe not found in ", "default.xbe não encontrado em ");
        PT.put("Could not save settings.ini: ", "Não foi possível salvar settings.ini: ");
        PT.put("Validating Turnip package…", "Validando pacote Turnip…");
        PT.put("Turnip installed. If loading fails, the app falls back to the system driver.", "Turnip instalado. Se o carregamento falhar, o app usará o driver do sistema.");
        PT.put("Driver removed. System Vulkan selected.", "Driver removido. Vulkan do sistema selecionado.");
        PT.put("Remap button", "Trocar botão");
        PT.put("Show/hide", "Mostrar/ocultar");
        PT.put("Select", "Selecionar");
        PT.put("Default", "Padrão");
        PT.put("Cancel", "Cancelar");
        PT.put("Save", "Salvar");
        PT.put("Select control", "Selecionar controle");
        PT.put("Could not save. Please try again.", "Não foi possível salvar. Tente novamente.");
        PT.put("FPS unavailable", "FPS indisponível");
        PT.put("ENTER", "ENTRAR");
        PT.put("Pause with START before editing; the game keeps running in the background.", "Pause com START antes de editar; o jogo continua rodando ao fundo.");
        PT.put("Use A, B and the D-pad to navigate menus", "Use A, B e o direcional para navegar nos menus");
        // The key contains escaped double quotes and a Unicode minus sign rather than an ASCII
        // hyphen. Both must appear the same way in the caller's text.
        PT.put("Tap and drag a control. Use − and + to resize; \"Remap button\" changes its game input.", "Toque e arraste um controle. Use − e + para redimensionar; \"Trocar botão\" altera sua função.");
        // The leading spaces are kept in both key and value, so the translated text still fits
        // after whatever label precedes it.
        PT.put("  •  drag to move", "  •  arraste para mover");
        PT.put("Gamepads", "Controles físicos");
        PT.put("Xbox, PlayStation and generic Android gamepads via USB or Bluetooth", "Xbox, PlayStation e controles Android genéricos por USB ou Bluetooth");
        PT.put("Connect or pair your controller in Android. Touch and the first gamepad share player 1.", "Conecte ou pareie o controle no Android. A tela e o primeiro controle físico comandam o jogador 1.");
        PT.put("For an unmapped controller, place an SDL gamecontrollerdb.txt in the FensaRen folder.", "Para um controle sem mapeamento, coloque um gamecontrollerdb.txt do SDL na pasta FensaRen.");
        PT.put("Left stick", "Analógico esquerdo");
        PT.put("Right stick", "Analógico direito");
        PT.put("D-pad", "Direcional");
        PT.put("Punch", "Soco");
        PT.put("Kick", "Chute");
        PT.put("Grab", "Agarrar");
        PT.put("Block", "Defender");
        PT.put("Special", "Especial");
        PT.put("Run", "Correr");
        PT.put("Pause", "Pausa");
        PT.put("Controls", "Controles");
        PT.put("PUNCH", "SOCO");
        PT.put("KICK", "CHUTE");
        PT.put("GRAPPLE", "AGARRAR");
        PT.put("BLOCK", "DEFENDER");
        PT.put("SPECIAL", "ESPECIAL");
        PT.put("RUN", "CORRER");
        PT.put("START / PAUSE", "START / PAUSA");
        PT.put("SETTINGS", "AJUSTES");
        PT.put("D-PAD (grouped)", "DIRECIONAL (agrupado)");
        PT.put("D-PAD • move and resize together", "DIRECIONAL • mova e redimensione o grupo");
        // This entry and the next differ only in their count of leading spaces. Exact lookup means
        // each spacing a caller uses needs its own key, and both map to the same Portuguese word.
        PT.put(" (hidden)", " (oculto)");
        PT.put("  (hidden)", "  (oculto)");
        PT.put("Down", "Baixo");
        PT.put("Left", "Esquerda");
        PT.put("Right", "Direita");
        // Like the backup label, this ends in ": " without being a listed prefix, so it is
        // translated only when passed to t without the reason appended.
        PT.put("Invalid Turnip package: ", "Pacote Turnip inválido: ");
        PT.put("About / Updates", "Sobre / Atualizações");
        PT.put("About", "Sobre");
        PT.put("Updates", "Atualizações");
        PT.put("PRE-RELEASE", "PRÉ-RELEASE");
        PT.put("Version", "Versão");
        PT.put("An experimental Android release. Bugs and instability may occur.", "Versão experimental para Android. Pode apresentar falhas e instabilidade.");
        PT.put("Maintained by", "Mantido por");
        PT.put("Get started", "Primeiros passos");
        PT.put("Credits", "Créditos");
        PT.put("Your own original Xbox disc/ISO is required. Original game data is not included.", "Exige seu próprio disco/ISO original de Xbox. Os dados originais do jogo não são incluídos.");
        PT.put("Check for a new release from portdev.", "Confira as novas versões de portdev.");
        PT.put("GITHUB RELEASES", "VERSÕES NO GITHUB");
        PT.put("Checking for updates…", "Verificando atualizações…");
        PT.put("Update available", "Atualização disponível");
        // The apostrophe is the plain ASCII character. A caller using a typographic apostrophe
        // would miss this entry and get English back.
        PT.put("You're up to date", "Você está na versão mais recente");
        PT.put("Your build is newer", "Sua versão é mais recente");
        PT.put("Build information unavailable", "Sem detalhes desta compilação");
        PT.put("Installed version", "Versão instalada");
        PT.put("Build", "Compilação");
        PT.put("Check again", "Verificar novamente");
        PT.put("Published", "Publicado");
        PT.put("Download APK", "Baixar APK");
        PT.put("View release", "Ver versão no GitHub");
        PT.put("Release notes", "Notas da versão");
        PT.put("This release has no build details. Open GitHub to review it.", "Esta versão não informa a compilação. Confira os detalhes no GitHub.");
        PT.put("Updates by portdev", "Atualizações de portdev");
        PT.put("Downloads open in your browser. Install the APK over the existing app to keep your data.", "O download abre no navegador. Instale o APK sobre o app existente para manter seus dados.");
        PT.put("Open GitHub releases", "Abrir versões no GitHub");
        PT.put("No browser is available.", "Nenhum navegador disponível.");
        PT.put("No published APK release found.", "Nenhuma versão publicada com APK disponível.");
        PT.put("Could not check updates. Check your connection and try again.", "Não foi possível verificar. Confira sua conexão e tente novamente.");
        PT.put("GitHub is busy. Try again later.", "GitHub indisponível no momento. Tente novamente mais tarde.");
        // This is the last entry. Any new interface string needs a matching put in this block, or
        // t will return it in English even in Portuguese mode.
        PT.put("Releases are unavailable or private.", "As versões estão indisponíveis ou privadas.");
    }
}
