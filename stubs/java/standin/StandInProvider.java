// Stands in for the smart card readers (a device): a JCA provider whose TerminalFactory type
// "StandIn" lists the sub-folders of the folder named by the system property standin.readers as
// readers, in name order; a reader holds a card while its folder holds a file named "card".
package standin;

import java.io.File;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class StandInProvider extends Provider {

    public StandInProvider() {
        super("StandIn", "1.0", "Stands in for the smart card readers");
        put("TerminalFactory.StandIn", Factory.class.getName());
    }

    public static class Factory extends TerminalFactorySpi {

        public Factory(Object params) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new Terminals();
        }
    }

    static class Terminals extends CardTerminals {

        @Override
        public List<CardTerminal> list(State state) throws CardException {
            // Asking for CARD_INSERTION or CARD_REMOVAL throws in this stub. javax.smartcardio's
            // CardTerminals instead lists the readers whose card came or went during the last
            // waitForChange.
            if (state == State.CARD_INSERTION || state == State.CARD_REMOVAL) {
                throw new UnsupportedOperationException("not supported by the stand-in");
            }
            String readers = System.getProperty("standin.readers", "");
            File[] folders = new File(readers).listFiles(File::isDirectory);
            if (folders == null) throw new CardException("no readers folder: " + readers);
            Arrays.sort(folders);
            List<CardTerminal> terminals = new ArrayList<>();
            for (File folder : folders) {
                Terminal terminal = new Terminal(folder);
                if (state == State.ALL || terminal.isCardPresent() == (state == State.CARD_PRESENT)) {
                    terminals.add(terminal);
                }
            }
            return terminals;
        }

        @Override
        public boolean waitForChange(long timeout) {
            throw new UnsupportedOperationException("not supported by the stand-in");
        }
    }

    static class Terminal extends CardTerminal {

        private final File folder;

        Terminal(File folder) {
            this.folder = folder;
        }

        @Override
        public String getName() {
            return folder.getName();
        }

        @Override
        public boolean isCardPresent() {
            return new File(folder, "card").exists();
        }

        @Override
        public Card connect(String protocol) {
            throw new UnsupportedOperationException("not supported by the stand-in");
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            throw new UnsupportedOperationException("not supported by the stand-in");
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            throw new UnsupportedOperationException("not supported by the stand-in");
        }
    }
}
